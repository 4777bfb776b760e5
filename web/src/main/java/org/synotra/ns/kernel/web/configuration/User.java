/*
 * JAXB binding of one user element: a required name, an optional password and repeated role
 * elements.
 */
package org.synotra.ns.kernel.web.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user of the realm, with a password and roles.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class User
{

    @XmlAttribute( required = true )
    private String name;
    /**
     * This is optional and stays null when the attribute is absent.
     */
    @XmlAttribute
    private String password;
    @XmlElement( name = "role" )
    private List<Role> role;

    public String getName()
    {
        return name;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * A user with no role element gets an empty list, created here and kept.
     */
    public List<Role> getRole()
    {
        if( role == null ) {
            role = new ArrayList<>();
        }
        return role;
    }

}
