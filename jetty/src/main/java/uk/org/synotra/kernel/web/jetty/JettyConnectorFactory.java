package uk.org.synotra.kernel.web.jetty;

import java.net.InetAddress;

import org.eclipse.jetty.ajp.Ajp13SocketConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.nio.InheritedChannelConnector;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.synotra.ns.kernel.web.configuration.Configuration;
import org.synotra.ns.kernel.web.configuration.ServerPort;

import uk.org.synotra.kernel.module.ModuleConfigurationException;
import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.module.util.KeystoreUtil;
import uk.org.synotra.kernel.web.StandardConnectorFactory;

/**
 * Jetty specific implementation. This provides all the helper methods for creating connectors to the jetty server.
 */
public class JettyConnectorFactory
    extends StandardConnectorFactory<Connector>
{

    public JettyConnectorFactory(Configuration config) {
        super(config);
    }

    /**
     * This is called to create an HTTP connector but only if address==null
     *
     * @param port    port from the configuration
     * @param address Optional bind address. if null then bind to all interfaces
     * @return Connector or null if the connector is not required (i.e only for an address)
     * @throws ModuleException on error
     */
    @Override
    protected Connector createHttpConnector(ServerPort port,
                                            InetAddress address)
        throws ModuleException
    {
        // A non-null address always yields null, so only the all-interfaces call creates an HTTP
        // connector; callers must accept null.
        if (address != null) {
            return null;
        } else {
            // InheritedChannelConnector is a SelectChannelConnector that uses a channel inherited
            // from the launching process when one exists, otherwise it opens its own listening
            // socket.
            SelectChannelConnector con = new InheritedChannelConnector();
            con.setPort(port.getPort());
            return con;
        }
    }

    /**
     * This is called to create an HTTPS connector but only if address==null
     *
     * @param port    port from the configuration
     * @param address Optional bind address. if null then bind to all interfaces
     * @return Connector or null if the connector is not required (i.e only for an address)
     * @throws ModuleException on error
     */
    @Override
    protected Connector createHttpsConnector(ServerPort port,
                                             InetAddress address)
        throws ModuleException
    {
        if (address != null) {
            return null;
        } else {
            SslSelectChannelConnector con = new SslSelectChannelConnector();
            con.setPort(port.getPort());

            // A keystore is required for HTTPS: if none is configured, startup fails with a
            // configuration error instead of creating a connector with no certificate.
            KeystoreUtil store = KeystoreUtil.getKeystore();
            if (!store.isStorePresent()) {
                throw new ModuleConfigurationException("No keystore configured");
            }
            con.setKeystore(store.getStore());
            // Password and type are optional; when absent the connector keeps its own defaults. The password
            // opens the store as well as its key: a PKCS12 store yields no key without it.
            if (store.isPasswordPresent()) {
                con.setPassword(store.getPassword());
                con.setKeyPassword(store.getPassword());
            }
            if (store.isTypePresent()) {
                con.setKeystoreType(store.getType());
            }

            // The truststore is optional, and each of its settings is applied only when that
            // setting is present.
            store = KeystoreUtil.getTruststore();
            if (store.isStorePresent()) {
                con.setTruststore(store.getStore());
            }
            if (store.isPasswordPresent()) {
                con.setTrustPassword(store.getPassword());
            }
            if (store.isTypePresent()) {
                con.setTruststoreType(store.getType());
            }

            return con;
        }
    }

    /**
     * This is called to create an AJP13 connector but only if address==null
     *
     * @param port    port from the configuration
     * @param address Optional bind address. if null then bind to all interfaces
     * @return Connector or null if the connector is not required (i.e only for an address)
     * @throws ModuleException on error
     */
    @Override
    protected Connector createAjp13Connector(ServerPort port,
                                              InetAddress address)
        throws ModuleException
    {
        // Same rule as HTTP: a non-null address gives no AJP13 connector.
        if (address != null) {
            return null;
        } else {
            Ajp13SocketConnector con = new Ajp13SocketConnector();
            con.setPort(port.getPort());
            return con;
        }
    }

}
