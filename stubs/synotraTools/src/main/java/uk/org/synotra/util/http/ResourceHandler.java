/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Serves the class path resources under a base beside the subclass's package: the path of a request within its
 * context, under the base, names the resource. 404 when there is none.
 */
public class ResourceHandler
        implements HttpHandler
{

    private final String base;

    public ResourceHandler( final String base )
    {
        this.base = base;
    }

    @Override
    public void handle( final HttpExchange exchange )
            throws IOException
    {
        String context = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring( context.endsWith( "/" ) ? context.length() - 1 : context.length() );
        try( InputStream in = getClass().getResourceAsStream( base + path ) ) {
            if( in == null ) {
                exchange.sendResponseHeaders( 404, -1 );
            }
            else {
                String type = URLConnection.guessContentTypeFromName( path );
                if( type != null ) {
                    exchange.getResponseHeaders().set( "Content-Type", type );
                }
                exchange.sendResponseHeaders( 200, 0 );
                in.transferTo( exchange.getResponseBody() );
            }
        }
        finally {
            exchange.close();
        }
    }

}
