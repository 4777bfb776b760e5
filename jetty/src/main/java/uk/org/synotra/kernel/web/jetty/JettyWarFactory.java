/*
 * Deploys a WAR file into Jetty by wrapping it in a web application context and registering that
 * context with the web factory's handler collection.
 */
package uk.org.synotra.kernel.web.jetty;

import java.io.File;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.webapp.WebAppContext;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWarFactory;
import uk.org.synotra.kernel.web.WebUtils;

public class JettyWarFactory
    extends AbstractWarFactory<JettyWarFactory, JettyWebFactory, JettyModule, Connector>
{

    public JettyWarFactory(JettyModule module) {
        super(module);
    }

    protected void deployWebApplication(File war,
                                        File webapp)
        throws ModuleException
    {
        String contextPath = WebUtils.extractContextPath(war);
        getLog().info("Deploying %s", contextPath);

        WebAppContext context = new WebAppContext();
        context.setContextPath(contextPath);
        context.setTempDirectory(webapp);
        context.setWar(war.getAbsolutePath());

        // Needs the web factory's createServer to have run, since getHandlers returns null before
        // then; the context is served once started sets this collection as the server's handler.
        getModule().getFactory().getHandlers().addHandler(context);
    }

}
