/*
 * Builds, starts and stops the embedded Tomcat server for the module. start() copies a web.xml
 * into the work directory's conf folder, then creates the container, realm, engine and default
 * host. It next registers the Jasper listener and deploys the web applications, and only then adds
 * the engine and connectors. started() later launches the container without blocking. The
 * container, engine and host stay null until createServer runs, and the other factories reach the
 * server through the getters.
 */
package uk.org.synotra.kernel.web.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.JasperListener;
import org.apache.catalina.startup.Embedded;

import uk.org.synotra.kernel.module.FatalModuleException;
import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWebFactory;
import uk.org.synotra.util.io.FileUtils;

public class TomcatWebFactory
    extends AbstractWebFactory<TomcatModule, Connector>
{

    private static final String ENGINE = "Engine";
    private static final String EXCEPTION_WHILE_STOPPING = "LifecycleException exception while stopping tomcat";
    private static final String HOST = "Host";
    private static final String NO_REALM = "No Realm was configured";
    private static final String SHUTTING_DOWN_TOMCAT_WEBSERVER = "Shutting down Tomcat WebServer";
    private static final String STARTING_TOMCAT_WEBSERVER = "Starting Tomcat WebServer";

    /**
     * Assigned by createServer. The realm factory, the deployer and the connector factory all read
     * it through getContainer.
     */
    private Embedded container;
    private Engine engine;
    private Host localHost;

    public TomcatWebFactory( TomcatModule module )
    {
        super( module );
    }

    protected void createServer()
        throws ModuleException
    {
        final String appName = getModule().getApplicationName();

        container = new Embedded();
        container.setCatalinaHome( getModule().getWorkDirectory().getAbsolutePath() );

        // The realm factory installs its realm through getContainer, so the container field must
        // already be assigned here. If the factory sets no realm, getRealm stays null and startup
        // fails.
        getModule().createWebRealmFactory().createRealm( getModule().getConfig(), getModule() );
        if( container.getRealm() == null )
        {
            throw new FatalModuleException( NO_REALM );
        }

        engine = container.createEngine();
        // Names carry the application name as a prefix, so an application called shop gets an
        // engine named shopEngine and a host named shopHost.
        engine.setName( appName + ENGINE );

        localHost =
        container.createHost( appName + HOST, getModule().getWebWorkDirectory().getAbsolutePath() );
        // The host also becomes the engine's default host, so requests for unknown host names go
        // to it.
        engine.addChild( localHost );
        engine.setDefaultHost( localHost.getName() );
    }

    public void start()
        throws Throwable
    {
        // The web.xml lands in conf under the work directory, which createServer then sets as
        // catalina home.
        installCoreWebXml();

        createServer();

        // Add the Jasper service - this sets up the servlet engine
        container.addLifecycleListener( new JasperListener() );

        // Now deploy any web applications
        deployWebApplications();

        // Add the engine once the web applications are deployed
        container.addEngine( engine );

        // Configure connectors
        configureConnectors();
    }

    public void started()
        throws Throwable
    {
        getLog().info( STARTING_TOMCAT_WEBSERVER );

        // Do not block waiting for a shutdown command
        container.setAwait( false );

        // Start it up...
        container.start();
    }

    public void stop()
    {
        getLog().info( SHUTTING_DOWN_TOMCAT_WEBSERVER );

        try
        {
            container.stop();
        }
        catch( LifecycleException ex )
        {
            // A failure while stopping is logged and not rethrown, so stop() does not pass on the
            // LifecycleException.
            getLog().error( EXCEPTION_WHILE_STOPPING, ex );
        }
    }

    protected void configureConnectors()
        throws ModuleException
    {
        List<Connector> connectors = new ArrayList<Connector>();
        // The connector factory fills the list, and each connector is then added to the container
        // in list order.
        getModule().getConnectorFactory().createConnectors( connectors );
        for( Connector connector : connectors )
        {
            container.addConnector( connector );
        }
    }

    public final void addContainer( @Nonnull final Container child )
    {
        // localHost is null until createServer runs, so calling this earlier throws a
        // NullPointerException.
        localHost.addChild( child );
    }

    public final Embedded getContainer()
    {
        return container;
    }

    public final Engine getEngine()
    {
        return engine;
    }

    public final Host getLocalHost()
    {
        return localHost;
    }

    private void installCoreWebXml() throws ModuleException
    {
        try
        {
            final TomcatModule module = getModule();
            final File conf = new File( module.getWorkDirectory(), "conf" );
            final File dst = new File( conf, "web.xml" );

            // The conf folder is created first so the copy has a directory to write into.
            FileUtils.mkdirs( conf, getLog() );

            // Lookup order is <application>.web.xml in the config directory, then web.xml there,
            // then the web.xml resource beside this class. For example, an application named shop
            // first tries shop.web.xml.
            File src = new File( module.getConfigDirectory(), module.getApplicationName() + ".web.xml" );
            if( !src.exists() )
            {
                src = new File( module.getConfigDirectory(), "web.xml" );
            }

            InputStream is = null;

            if( src.exists() )
            {
                is = new FileInputStream( src );
            }
            else
            {
                is = getClass().getResourceAsStream( "web.xml" );
            }

            try
            {
                FileUtils.copyFile( is, dst );
            }
            finally
            {
                // The finally block closes the stream even when the copy fails.
                is.close();
            }
        }
        catch( IOException ioe )
        {
            // Any I/O failure here is fatal to the module.
            throw new FatalModuleException( ioe );
        }
    }

}
