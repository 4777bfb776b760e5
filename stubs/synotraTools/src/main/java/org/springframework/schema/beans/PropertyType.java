/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The content of a &lt;property&gt;, given by its ref or value attribute or by one child element such as a
 * {@link List}. It is no element of its own: a {@link Property} wraps it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyType
{

    @XmlAnyElement(lax = true)
    private Object children;
    @XmlAttribute
    private String name;
    @XmlAttribute(name = "ref")
    private String refShortcut;
    @XmlAttribute(name = "value")
    private String valueShortcut;

    public void setChildren( Object children )
    {
        this.children = children;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setRefShortcut( String refShortcut )
    {
        this.refShortcut = refShortcut;
    }

    public void setValueShortcut( String valueShortcut )
    {
        this.valueShortcut = valueShortcut;
    }

}
