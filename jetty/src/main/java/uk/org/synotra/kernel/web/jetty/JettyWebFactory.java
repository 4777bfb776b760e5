/*
 * Builds and runs the embedded Jetty server: createServer makes the server and an empty context
 * handler collection, configureConnectors gives it the connectors produced by the module's
 * connector factory, and started attaches the collection that WAR deployment adds contexts to,
 * then starts the server. createServer must run before the other methods, as they dereference the
 * server and handlers fields.
 */
package uk.org.synotra.kernel.web.jetty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWebFactory;

/**
 * Factory of the Jetty WebServer.
 */
public class JettyWebFactory
    extends AbstractWebFactory<JettyModule, Connector>
{

    private Server server;
    private ContextHandlerCollection handlers;

    public JettyWebFactory(JettyModule module) {
        super(module);
    }

    public final ContextHandlerCollection getHandlers() {
        return handlers;
    }

    protected void createServer()
        throws ModuleException
    {
        server = new Server();
        handlers = new ContextHandlerCollection();
    }

    protected void configureConnectors()
        throws ModuleException
    {
        List<Connector> connectors = new ArrayList<Connector>();
        // Now create the connectors
        getModule().getConnectorFactory().createConnectors(connectors);
        // and add them to the server
        server.setConnectors(connectors.toArray(new Connector[connectors.size()]));
    }

    public void started()
        throws Throwable
    {
        getLog().info("Starting Jetty WebServer");

        server.setHandler(handlers);
        // Finally start the server
        server.start();
    }

    public void stop() {
        getLog().info("Shutting down Jetty WebServer");
        try {
            // Exceptions from stopping are logged rather than passed to the caller.
            server.stop();
        } catch (Exception ex) {
            getLog().error("Unexpected exception while stopping jetty", ex);
        }
    }
}
