package uk.org.synotra.kernel.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to a web action: its exchange, the path of the action within the application, and the parameters of
 * the query and of a posted form.
 *
 */
public class WebRequest
{

    private final HttpExchange exchange;
    private final String actionPath;
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    public WebRequest( HttpExchange exchange, String actionPath ) throws IOException
    {
        this.exchange = exchange;
        this.actionPath = actionPath;

        addParameters( exchange.getRequestURI().getRawQuery() );
        String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
        if( type != null && type.startsWith( "application/x-www-form-urlencoded" ) ) {
            addParameters( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1 ) );
        }
    }

    private void addParameters( String encoded )
    {
        if( encoded == null || encoded.isEmpty() ) {
            return;
        }
        for( String pair: encoded.split( "&" ) ) {
            int i = pair.indexOf( '=' );
            String name = URLDecoder.decode( i < 0 ? pair : pair.substring( 0, i ), StandardCharsets.UTF_8 );
            String value = i < 0 ? "" : URLDecoder.decode( pair.substring( i + 1 ), StandardCharsets.UTF_8 );
            parameters.computeIfAbsent( name, k -> new ArrayList<String>() ).add( value );
        }
    }

    public HttpExchange getExchange()
    {
        return exchange;
    }

    /**
     * The path of the web application, without a trailing '/', so "" for the application at "/".
     */
    public String getContextPath()
    {
        String path = exchange.getHttpContext().getPath();
        return path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;
    }

    /**
     * The path of the action within the web application, starting with '/'.
     */
    public String getActionPath()
    {
        return actionPath;
    }

    /**
     * The first value of the parameter, or null when there is none.
     */
    public String getParameter( String name )
    {
        List<String> values = parameters.get( name );
        return values == null ? null : values.get( 0 );
    }

    public Map<String, List<String>> getParameters()
    {
        return parameters;
    }
}
