/*
 * Binds one configured object into JNDI under a configured name for as long as the bean lives. The
 * setters fill jndiName and value, and the container calls start after construction and stop
 * before destruction. start passes the pair to JNDIUtils.bind, and stop unbinds the name only when
 * both were set.
 */
package uk.org.synotra.kernel.naming;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.NamingException;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.j2ee.JNDIUtils;
import uk.org.synotra.util.string.StringUtils;

public class JNDIBinder
{

    private final Log log = LogFactory.getLog (getClass ());
    private String jndiName;
    private Object value;

    public String getJndiName()
    {
        return jndiName;
    }

    public void setJndiName(String jndiName)
    {
        this.jndiName = jndiName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    @PostConstruct
    public void start() throws NamingException
    {
        // An empty name or a missing value fails start with NullPointerException, so a
        // misconfigured bean never reaches the bind call.
        if (StringUtils.isStringEmpty (jndiName)) {
            throw new NullPointerException ("No jndiName defined");
        }
        if (value == null) {
            throw new NullPointerException ("No bean available to bind to " + jndiName);
        }
        JNDIUtils.bind (jndiName,
                        value);
        log.debug ("Bound %s", jndiName, value.getClass ().getName ());
    }

    @PreDestroy
    public void stop()
    {
        if (StringUtils.isStringNotEmpty (jndiName) && value != null) {
            try {
                JNDIUtils.unbind (jndiName);
                log.debug ("unbound %s", jndiName);
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

}
