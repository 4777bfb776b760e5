/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
package org.springframework.schema.beans;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A &lt;bean&gt;; its children are &lt;constructor-arg&gt; and &lt;property&gt; elements.
 */
@XmlRootElement(name = "bean")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bean
{

    @XmlAnyElement(lax = true)
    private java.util.List<Object> children = new ArrayList<>();
    @XmlAttribute
    private String id;
    @XmlAttribute
    private String name;
    @XmlAttribute(name = "class")
    private String clazz;
    @XmlAttribute(name = "lazy-init")
    private DefaultableBoolean lazyInit;
    @XmlAttribute
    private String autowire;
    @XmlAttribute(name = "autowire-candidate")
    private Boolean autowireCandidate;
    @XmlAttribute(name = "init-method")
    private String initMethod;
    @XmlAttribute(name = "destroy-method")
    private String destroyMethod;
    @XmlAttribute(name = "factory-method")
    private String factoryMethod;
    @XmlAttribute(name = "factory-bean")
    private String factoryBean;

    public java.util.List<Object> getChildren()
    {
        return children;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setClazz( String clazz )
    {
        this.clazz = clazz;
    }

    public void setLazyInit( DefaultableBoolean lazyInit )
    {
        this.lazyInit = lazyInit;
    }

    public void setAutowire( String autowire )
    {
        this.autowire = autowire;
    }

    public void setAutowireCandidate( Boolean autowireCandidate )
    {
        this.autowireCandidate = autowireCandidate;
    }

    public String getInitMethod()
    {
        return initMethod;
    }

    public void setInitMethod( String initMethod )
    {
        this.initMethod = initMethod;
    }

    public String getDestroyMethod()
    {
        return destroyMethod;
    }

    public void setDestroyMethod( String destroyMethod )
    {
        this.destroyMethod = destroyMethod;
    }

    public String getFactoryMethod()
    {
        return factoryMethod;
    }

    public void setFactoryMethod( String factoryMethod )
    {
        this.factoryMethod = factoryMethod;
    }

    public void setFactoryBean( String factoryBean )
    {
        this.factoryBean = factoryBean;
    }

}
