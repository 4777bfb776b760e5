/*
 * Stand-in for the JAXB model of Spring's beans schema (spring-beans.xsd) that the tools library carries:
 * only the members the microkernel's processor calls, written from its callers.
 */
@XmlSchema(namespace = "http://www.springframework.org/schema/beans", elementFormDefault = XmlNsForm.QUALIFIED)
package org.springframework.schema.beans;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
