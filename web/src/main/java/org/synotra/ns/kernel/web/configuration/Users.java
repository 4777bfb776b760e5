/*
 * JAXB binding of the users element, which holds the list of user elements.
 */
package org.synotra.ns.kernel.web.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The users of the server's realm.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Users
{

    @XmlElement( name = "user" )
    private List<User> user;

    /**
     * With no user element this gives an empty list, created once and then kept.
     */
    public List<User> getUser()
    {
        if( user == null ) {
            user = new ArrayList<>();
        }
        return user;
    }

}
