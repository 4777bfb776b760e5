/*
 * Supplies the default realm for the Tomcat module by setting a configuration-backed memory realm
 * directly on the embedded container, so the module's web factory must already have created that
 * container.
 */
package uk.org.synotra.kernel.web.tomcat;

import org.apache.catalina.connector.Connector;
import org.synotra.ns.kernel.web.configuration.Configuration;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.DefaultWebRealmFactory;

public class TomcatRealmFactory
    extends DefaultWebRealmFactory<TomcatWarFactory, TomcatWebFactory, TomcatConnectorFactory, TomcatModule, Connector>
{

    @Override
    public void createDefaultRealm( Configuration configuration, TomcatModule module )
        throws ModuleException
    {
        module.getFactory().getContainer().setRealm( new TomcatMemoryRealm( configuration ) );
    }

}
