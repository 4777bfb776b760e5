package uk.org.synotra.kernel.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.org.synotra.kernel.annotations.web.WebAction;

/**
 * The HTTP handler of one web application: it runs the action registered for the path of a request within the
 * application. Actions come from the "actions" property, each at the path of its {@link WebAction}, and from
 * {@link #addAction(String, WebActionBean)}.
 *
 */
public class WebApplicationContext
        implements HttpHandler
{

    private final Map<String, WebActionBean> actions = new ConcurrentHashMap<String, WebActionBean>();

    public void setActions( List<WebActionBean> actions )
    {
        for( WebActionBean action: actions ) {
            addAction( action.getClass().getAnnotation( WebAction.class ).path(), action );
        }
    }

    public void addAction( String path, WebActionBean action )
    {
        actions.put( path, action );
    }

    @Override
    public void handle( HttpExchange exchange ) throws IOException
    {
        try {
            String context = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getPath().substring( context.endsWith( "/" ) ? context.length() - 1 : context.length() );
            processAction( exchange, path.isEmpty() ? "/" : path );
        } finally {
            exchange.close();
        }
    }

    /**
     * Runs the action at the path, GET and POST requests going to its processGet and processPost; 404 when there
     * is no action at the path, 405 for other request methods.
     */
    protected void processAction( HttpExchange exchange, String path ) throws IOException
    {
        WebActionBean action = actions.get( path );
        if( action == null ) {
            exchange.sendResponseHeaders( 404, -1 );
        } else if( "GET".equals( exchange.getRequestMethod() ) ) {
            action.processGet( new WebRequest( exchange, path ) );
        } else if( "POST".equals( exchange.getRequestMethod() ) ) {
            action.processPost( new WebRequest( exchange, path ) );
        } else {
            exchange.sendResponseHeaders( 405, -1 );
        }
    }
}
