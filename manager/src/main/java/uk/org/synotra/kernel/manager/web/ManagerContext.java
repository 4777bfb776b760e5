package uk.org.synotra.kernel.manager.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import uk.org.synotra.kernel.annotations.web.WebApplication;
import uk.org.synotra.kernel.web.WebApplicationContext;

/**
 * Web context for the manager's actions; requests under /css and /images are
 * served from the bundled resources.
 * 
 */
@WebApplication(name = "managerContext", contextPath = "/manager", actions = {"managerHome"})
public class ManagerContext
        extends WebApplicationContext
{

    private final ManagerResources resources = new ManagerResources();

    @Override
    protected void processAction( HttpExchange exchange, String path ) throws IOException
    {
        if( path.startsWith( "/css" ) || path.startsWith( "/images" ) ) {
            resources.handle( exchange );
        } else {
            super.processAction( exchange, path );
        }
    }
}
