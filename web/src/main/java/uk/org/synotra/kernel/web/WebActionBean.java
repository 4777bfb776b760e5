package uk.org.synotra.kernel.web;

import java.io.IOException;

import uk.org.synotra.logging.LogSupport;

/**
 * Base of a web action. A request method that the action does not handle is answered with 405 Method Not Allowed.
 *
 */
public abstract class WebActionBean
        extends LogSupport
{

    public void processGet( WebRequest request ) throws IOException
    {
        request.getExchange().sendResponseHeaders( 405, -1 );
    }

    public void processPost( WebRequest request ) throws IOException
    {
        request.getExchange().sendResponseHeaders( 405, -1 );
    }
}
