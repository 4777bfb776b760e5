/*
 * Deploys web applications into the embedded Tomcat host. For a WAR it derives the context path,
 * creates a context whose document base is the WAR's absolute path, and adds that context to the
 * web factory's local host. That host must already exist, which holds once the web factory has
 * created the server.
 */
package uk.org.synotra.kernel.web.tomcat;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Embedded;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWarFactory;
import uk.org.synotra.kernel.web.WebUtils;

public class TomcatWarFactory
    extends AbstractWarFactory<TomcatWarFactory, TomcatWebFactory, TomcatModule, Connector>
{

    private static final String DEPLOYING = "Deploying %s";

    public TomcatWarFactory( TomcatModule module )
    {
        super( module );
    }

    protected void deployWebApplication( File war, File webapp )
        throws ModuleException
    {
        final String contextPath = WebUtils.extractContextPath( war );
        getLog().info( DEPLOYING, contextPath );

        final TomcatWebFactory factory = getModule().getFactory();
        final Embedded container = factory.getContainer();

        // The loader's parent is this class's loader, while the context's parent loader is set to
        // the thread's context loader.
        final WebappLoader loader = new WebappLoader( getClass().getClassLoader() );

        final Context context = container.createContext( contextPath, war.getAbsolutePath() );
        context.setParentClassLoader( Thread.currentThread().getContextClassLoader() );
        context.setLoader( loader );
        // With reloading on, Tomcat may reload the context when its classes change.
        context.setReloadable( true );

        factory.getLocalHost().addChild( context );
    }

}
