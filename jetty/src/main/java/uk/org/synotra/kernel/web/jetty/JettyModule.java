/*
 * Supplies the Jetty web factory, WAR deployer and connector factory for the web module, creating
 * each on first request and returning the same cached instance afterwards.
 */
package uk.org.synotra.kernel.web.jetty;

import org.eclipse.jetty.server.Connector;

import uk.org.synotra.annotations.Service;
import uk.org.synotra.kernel.module.Module;
import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWebModule;

@Service(Module.class)
public final class JettyModule
    extends AbstractWebModule<JettyWebFactory, JettyModule, Connector, JettyWarFactory, JettyConnectorFactory>
{

    private JettyWebFactory factory;
    private JettyWarFactory deployer;
    private JettyConnectorFactory conFactory;

    @Override
    public JettyWebFactory getFactory()
        throws ModuleException
    {
        // Caching matters here: the WAR deployer reaches the server's handler collection through
        // getFactory, so every call must return the one factory whose server is started.
        if (factory == null) {
            factory = new JettyWebFactory(this);
        }
        return factory;
    }

    @Override
    public JettyWarFactory getDeployer()
        throws ModuleException
    {
        if (deployer == null) {
            deployer = new JettyWarFactory(this);
        }
        return deployer;
    }

    @Override
    public JettyConnectorFactory getConnectorFactory()
        throws ModuleException
    {
        if (conFactory == null) {
            conFactory = new JettyConnectorFactory(getConfig());
        }
        return conFactory;
    }
}
