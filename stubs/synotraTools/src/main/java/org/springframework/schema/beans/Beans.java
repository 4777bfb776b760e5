/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The &lt;beans&gt; document. Children the model does not know are kept as DOM elements.
 */
@XmlRootElement(name = "beans")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ Bean.class, ConstructorArg.class, PropertyType.class, ListOrSetType.class, Ref.class, Value.class })
public class Beans
{

    @XmlAnyElement(lax = true)
    private java.util.List<Object> children = new ArrayList<>();

    public java.util.List<Object> getChildren()
    {
        return children;
    }

}
