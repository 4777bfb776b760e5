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
 * A &lt;ref&gt; to a bean by name.
 */
@XmlRootElement(name = "ref")
@XmlAccessorType(XmlAccessType.FIELD)
public class Ref
{

    @XmlAttribute
    private String bean;

    public void setBean( String bean )
    {
        this.bean = bean;
    }

}
