/*
 * JAXB binding of the webserver.xml root element, reading its serverPort list and users element by
 * field access.
 */
package org.synotra.ns.kernel.web.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The &lt;configuration&gt; document: the ports the server listens on and the users of its realm.
 */
@XmlRootElement( name = "configuration" )
@XmlAccessorType( XmlAccessType.FIELD )
public class Configuration
{

    @XmlElement( name = "serverPort" )
    private List<ServerPort> serverPort;
    private Users users;

    /**
     * When the document has no serverPort element, this creates and keeps an empty list, so
     * callers can loop without checking for null.
     */
    public List<ServerPort> getServerPort()
    {
        if( serverPort == null ) {
            serverPort = new ArrayList<>();
        }
        return serverPort;
    }

    /**
     * Unlike the lists, this is not defaulted: it is null when the document has no users element.
     */
    public Users getUsers()
    {
        return users;
    }

}
