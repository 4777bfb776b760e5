/*
 * Checks which connectors StandardConnectorFactory builds from a web configuration parsed out of
 * XML. A test subclass turns each connector into a label like "protocol:port@address" instead of a
 * real connector. The first test expects one entry per port and bind address. The second expects
 * an unknown protocol to be rejected.
 */
package uk.org.synotra.kernel.web;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;
import org.synotra.ns.kernel.web.configuration.Configuration;
import org.synotra.ns.kernel.web.configuration.ServerPort;

import uk.org.synotra.kernel.module.ModuleConfigurationException;

public class StandardConnectorFactoryTest
{

    /**
     * Connectors named protocol:port@address; an AJP13 connector for all interfaces is not needed.
     */
    private static List<String> createConnectors( String ports )
            throws Exception
    {
        // The fragment is wrapped in a namespaced configuration root so JAXB can unmarshal the
        // serverPort elements into a Configuration.
        Configuration config = (Configuration) JAXBContext.newInstance( Configuration.class ).createUnmarshaller()
                .unmarshal( new StringReader( "<configuration xmlns=\"http://synotra.org/ns/kernel/web/configuration\">"
                                              + ports + "</configuration>" ) );
        List<String> connectors = new ArrayList<>();
        new StandardConnectorFactory<String>( config )
        {
            @Override
            protected String createHttpConnector( ServerPort port, InetAddress address )
            {
                // Concatenating a null address yields the text "null", so a port without
                // bindAddress reads "http:80@null".
                return "http:" + port.getPort() + "@" + address;
            }

            @Override
            protected String createHttpsConnector( ServerPort port, InetAddress address )
            {
                return "https:" + port.getPort() + "@" + address;
            }

            @Override
            protected String createAjp13Connector( ServerPort port, InetAddress address )
            {
                return address == null ? null : "ajp13:" + port.getPort() + "@" + address.getHostAddress();
            }
        }.createConnectors( connectors );
        return connectors;
    }

    @Test
    public void oneConnectorPerPortAndBindAddress()
            throws Exception
    {
        // Port 8010 has no bindAddress, so its ajp13 override returns null and no entry appears
        // for it. Port 8009 lists two addresses and yields two entries, in document order.
        assertEquals( Arrays.asList( "http:80@null", "https:443@null", "ajp13:8009@127.0.0.1",
                                     "ajp13:8009@127.0.0.2" ),
                      createConnectors( "<serverPort port=\"80\" protocol=\"http\"/>"
                                        + "<serverPort port=\"443\" protocol=\"https\"/>"
                                        + "<serverPort port=\"8010\" protocol=\"ajp13\"/>"
                                        + "<serverPort port=\"8009\" protocol=\"ajp13\"><bindAddress>127.0.0.1"
                                        + "</bindAddress><bindAddress>127.0.0.2</bindAddress></serverPort>" ) );
    }

    @Test( expected = ModuleConfigurationException.class )
    public void unknownProtocolIsRefused()
            throws Exception
    {
        // An unsupported protocol value such as "ftp" must make connector creation throw
        // ModuleConfigurationException rather than skip the port.
        createConnectors( "<serverPort port=\"80\" protocol=\"ftp\"/>" );
    }

}
