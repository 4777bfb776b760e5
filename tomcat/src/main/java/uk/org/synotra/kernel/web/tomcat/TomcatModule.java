/*
 * Plugs the embedded Tomcat server into the kernel as a Module service. It hands out one web
 * factory, one WAR deployer and one connector factory, each built on first request and then
 * reused. Each of these receives this module, so they reach one another and the configuration
 * through it. A new realm factory is made on every call to createWebRealmFactory.
 */
package uk.org.synotra.kernel.web.tomcat;

import org.apache.catalina.connector.Connector;

import uk.org.synotra.annotations.Service;
import uk.org.synotra.kernel.module.Module;
import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.AbstractWebModule;
import uk.org.synotra.kernel.web.WebRealmFactory;

/**
 * Web module backed by an embedded Tomcat server.
 */
@Service(Module.class)
public final class TomcatModule
    extends AbstractWebModule<TomcatWebFactory, TomcatModule, Connector, TomcatWarFactory, TomcatConnectorFactory>
{

    private TomcatWebFactory factory;
    private TomcatWarFactory deployer;
    private TomcatConnectorFactory conFactory;

    @Override
    public void created()
        throws Throwable
    {
        super.created();
    }

    @Override
    public TomcatWebFactory getFactory()
        throws ModuleException
    {
        if( factory == null )
        {
            factory = new TomcatWebFactory( this );
        }
        return factory;
    }

    @Override
    public TomcatWarFactory getDeployer()
        throws ModuleException
    {
        if( deployer == null )
        {
            deployer = new TomcatWarFactory( this );
        }
        return deployer;
    }

    @Override
    public TomcatConnectorFactory getConnectorFactory()
        throws ModuleException
    {
        if( conFactory == null )
        {
            // The connector factory takes the configuration returned by getConfig() at the moment
            // it is created and keeps it for later calls.
            conFactory = new TomcatConnectorFactory( this, getConfig() );
        }
        return conFactory;
    }

    /**
     * The web factory calls this while creating the server, and each call returns a fresh factory.
     */
    public WebRealmFactory<TomcatWarFactory, TomcatWebFactory, TomcatConnectorFactory, TomcatModule, Connector> createWebRealmFactory()
    {
        return new TomcatRealmFactory();
    }

}
