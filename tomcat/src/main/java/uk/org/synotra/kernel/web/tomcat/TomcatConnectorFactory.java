/*
 * Builds the Tomcat connectors that the inherited connector setup asks for, for each given port
 * and address. Each override reaches the embedded container through the module's web factory and
 * lets it make the connector. HTTP and HTTPS differ only by the secure flag, while AJP passes a
 * protocol name instead. The web factory's container must already exist when these methods run.
 */
package uk.org.synotra.kernel.web.tomcat;

import java.net.InetAddress;

import org.apache.catalina.connector.Connector;
import org.synotra.ns.kernel.web.configuration.Configuration;
import org.synotra.ns.kernel.web.configuration.ServerPort;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.web.StandardConnectorFactory;

public class TomcatConnectorFactory
    extends StandardConnectorFactory<Connector>
{

    private final TomcatModule module;

    public TomcatConnectorFactory( final TomcatModule module, Configuration config )
    {
        super( config );
        this.module = module;
    }

    @Override
    protected Connector createHttpConnector( final ServerPort port, final InetAddress address )
        throws ModuleException
    {
        return module.getFactory().getContainer().createConnector( address, port.getPort(), false );
    }

    @Override
    protected Connector createHttpsConnector( final ServerPort port, final InetAddress address )
        throws ModuleException
    {
        return module.getFactory().getContainer().createConnector( address, port.getPort(), true );
    }

    @Override
    protected Connector createAjp13Connector( final ServerPort port, final InetAddress address )
        throws ModuleException
    {
        // This overload picks the protocol by name rather than by the boolean secure flag used
        // above.
        return module.getFactory().getContainer().createConnector( address, port.getPort(), "AJP/1.3" );
    }

}
