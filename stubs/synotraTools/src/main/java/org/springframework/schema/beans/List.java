/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * The &lt;list&gt; element holding a {@link ListOrSetType}.
 */
public class List
        extends JAXBElement<ListOrSetType>
{

    private static final long serialVersionUID = 1L;

    public List( ListOrSetType value )
    {
        super( new QName( "http://www.springframework.org/schema/beans", "list" ), ListOrSetType.class, value );
    }

}
