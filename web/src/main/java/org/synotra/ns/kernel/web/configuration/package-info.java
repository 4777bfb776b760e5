/**
 * The configuration of the web servers, read from the configuration directory's webserver.xml.
 */
@XmlSchema(namespace = "http://synotra.org/ns/kernel/web/configuration", elementFormDefault = XmlNsForm.QUALIFIED)
package org.synotra.ns.kernel.web.configuration;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
