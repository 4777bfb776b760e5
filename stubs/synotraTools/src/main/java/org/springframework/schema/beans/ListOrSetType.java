/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The content of a &lt;list&gt; or &lt;set&gt;: &lt;ref&gt; and &lt;value&gt; elements.
 */
@XmlType(name = "listOrSetType")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListOrSetType
{

    @XmlAnyElement(lax = true)
    private java.util.List<Object> beanOrRefOrIdref = new ArrayList<>();

    public java.util.List<Object> getBeanOrRefOrIdref()
    {
        return beanOrRefOrIdref;
    }

}
