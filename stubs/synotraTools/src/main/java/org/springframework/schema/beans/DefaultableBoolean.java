/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema's defaultable-boolean: "default", "true" or "false".
 */
@XmlType(name = "defaultable-boolean")
@XmlEnum
public enum DefaultableBoolean
{

    @XmlEnumValue("default")
    DEFAULT( "default" ),
    @XmlEnumValue("true")
    TRUE( "true" ),
    @XmlEnumValue("false")
    FALSE( "false" );

    private final String value;

    DefaultableBoolean( String value )
    {
        this.value = value;
    }

    public static DefaultableBoolean fromValue( String value )
    {
        for( DefaultableBoolean b : values() ) {
            if( b.value.equals( value ) ) {
                return b;
            }
        }
        throw new IllegalArgumentException( value );
    }

}
