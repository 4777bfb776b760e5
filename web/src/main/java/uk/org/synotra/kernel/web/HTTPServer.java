package uk.org.synotra.kernel.web;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.org.synotra.kernel.annotations.PostInit;
import uk.org.synotra.kernel.annotations.PreShutdown;
import uk.org.synotra.logging.LogSupport;

/**
 * The web server that {@link uk.org.synotra.kernel.annotations.web.WebApplication}s are deployed to, the JDK's
 * HTTP server. It is defined in the application's configuration, with the port and optionally the address to
 * bind to, for example:
 * <pre>
 * &lt;bean id="httpServer" class="uk.org.synotra.kernel.web.HTTPServer"&gt;
 *     &lt;property name="port" value="8080"/&gt;
 * &lt;/bean&gt;
 * </pre>
 * It listens once the kernel has started and stops before the kernel shuts down. Requests are handled on a pool
 * of threads, not on the server's own thread, so that a handler may end the application.
 *
 */
public class HTTPServer
        extends LogSupport
{

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String address;
    private int port;

    public HTTPServer() throws IOException
    {
        server = HttpServer.create();
        server.setExecutor( executor );
    }

    /**
     * The address to bind to; all addresses when not set.
     */
    public void setAddress( String address )
    {
        this.address = address;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    /**
     * Serves the web application at the context path.
     */
    public HttpContext createHttpContext( String contextPath, HttpHandler application )
    {
        return server.createContext( contextPath, application );
    }

    @PostInit
    public void start() throws IOException
    {
        InetSocketAddress socketAddress = address == null ? new InetSocketAddress( port ) : new InetSocketAddress( address, port );
        server.bind( socketAddress, 0 );
        server.start();
        getLog().info( "HTTP server listening on %s", socketAddress );
    }

    @PreShutdown
    public void stop()
    {
        server.stop( 0 );
        executor.shutdown();
        getLog().info( "HTTP server stopped" );
    }
}
