/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A &lt;constructor-arg&gt; given by its index and its ref or value attribute.
 */
@XmlRootElement(name = "constructor-arg")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConstructorArg
{

    @XmlAttribute(name = "index")
    private Integer index;
    @XmlAttribute(name = "ref")
    private String refShortcut;
    @XmlAttribute(name = "value")
    private String valueShortcut;

    public void setIndex( int index )
    {
        this.index = index;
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
