package org.synotra.ns.kernel.web.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A port the server listens on, with its protocol (http, https or ajp13) and the addresses it binds to; with no
 * address it binds to all interfaces.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class ServerPort
{

    @XmlAttribute( required = true )
    private int port;
    @XmlAttribute( required = true )
    private String protocol;
    @XmlElement( name = "bindAddress" )
    private List<String> bindAddress;

    public int getPort()
    {
        return port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public List<String> getBindAddress()
    {
        if( bindAddress == null ) {
            bindAddress = new ArrayList<>();
        }
        return bindAddress;
    }

}
