package org.synotra.ns.kernel.web.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A role of a user: its name is the element's text; a role marked disabled is not granted.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Role
{

    @XmlValue
    private String value;
    @XmlAttribute
    private Boolean disabled;

    public String getValue()
    {
        return value;
    }

    public Boolean isDisabled()
    {
        return disabled;
    }

}
