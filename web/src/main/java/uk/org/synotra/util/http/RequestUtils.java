/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.mime.ContentType;

/**
 * Writing the response to a {@link WebRequest}.
 *
 */
public final class RequestUtils
{

    private RequestUtils()
    {
    }

    /**
     * Starts a 200 response of the content type, its body sent in chunks.
     */
    public static void sendResponseHeaders( WebRequest request, ContentType contentType ) throws IOException
    {
        request.getExchange().getResponseHeaders().set( "Content-Type", contentType.getMimeType() );
        request.getExchange().sendResponseHeaders( 200, 0 );
    }

    /**
     * A writer of the response body, in ISO-8859-1 as the pages declare; nothing is written before the response
     * headers are sent and the writer flushed.
     */
    public static PrintWriter getResponseWriter( WebRequest request )
    {
        return new PrintWriter( new OutputStreamWriter( request.getExchange().getResponseBody(), StandardCharsets.ISO_8859_1 ) );
    }

    /**
     * Answers 303 See Other, sending the client to the location.
     */
    public static void redirect( WebRequest request, String location ) throws IOException
    {
        request.getExchange().getResponseHeaders().set( "Location", location );
        request.getExchange().sendResponseHeaders( 303, -1 );
    }
}
