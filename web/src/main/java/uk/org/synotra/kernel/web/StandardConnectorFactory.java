package uk.org.synotra.kernel.web;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.synotra.ns.kernel.web.configuration.Configuration;
import org.synotra.ns.kernel.web.configuration.ServerPort;

import uk.org.synotra.kernel.module.ModuleConfigurationException;
import uk.org.synotra.kernel.module.ModuleException;

/**
 * Creates the server's connectors from the configured ports.
 *
 * @param <C> the server's connector
 */
public abstract class StandardConnectorFactory<C>
{

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String AJP13 = "ajp13";

    private final Configuration config;

    public StandardConnectorFactory( final Configuration config )
    {
        this.config = config;
    }

    /**
     * Adds a connector for each configured port: one for all interfaces when the port names no bind address, else
     * one per bind address. A create method returning null adds nothing.
     *
     * @param connectors the list the connectors are added to
     * @throws ModuleException on an unknown protocol or address, or when a connector cannot be created
     */
    public void createConnectors( final List<C> connectors )
            throws ModuleException
    {
        for( ServerPort port : config.getServerPort() ) {
            if( port.getBindAddress().isEmpty() ) {
                addConnector( connectors, port, null );
            }
            for( String address : port.getBindAddress() ) {
                try {
                    addConnector( connectors, port, InetAddress.getByName( address ) );
                }
                catch( UnknownHostException ex ) {
                    throw new ModuleConfigurationException( "Unknown bind address %s", ex, address );
                }
            }
        }
    }

    private void addConnector( final List<C> connectors, final ServerPort port, final InetAddress address )
            throws ModuleException
    {
        C connector;
        if( HTTP.equals( port.getProtocol() ) ) {
            connector = createHttpConnector( port, address );
        }
        else if( HTTPS.equals( port.getProtocol() ) ) {
            connector = createHttpsConnector( port, address );
        }
        else if( AJP13.equals( port.getProtocol() ) ) {
            connector = createAjp13Connector( port, address );
        }
        else {
            throw new ModuleConfigurationException( "Unknown protocol %s for port %d", port.getProtocol(),
                                                    port.getPort() );
        }
        if( connector != null ) {
            connectors.add( connector );
        }
    }

    /**
     * @param port    port from the configuration
     * @param address the address to bind to, null for all interfaces
     * @return the connector, or null when none is needed for this address
     */
    protected abstract C createHttpConnector( ServerPort port, InetAddress address )
            throws ModuleException;

    /**
     * @param port    port from the configuration
     * @param address the address to bind to, null for all interfaces
     * @return the connector, or null when none is needed for this address
     */
    protected abstract C createHttpsConnector( ServerPort port, InetAddress address )
            throws ModuleException;

    /**
     * @param port    port from the configuration
     * @param address the address to bind to, null for all interfaces
     * @return the connector, or null when none is needed for this address
     */
    protected abstract C createAjp13Connector( ServerPort port, InetAddress address )
            throws ModuleException;

}
