/*
 * Binds one object into JNDI under a configured name when the container runs the @PostConstruct
 * callback, and removes that binding in the @PreDestroy callback. Both setters must be called
 * before start. stop unbinds only when both values are present, and it swallows any failure from
 * the unbind.
 */
package uk.org.synotra.kernel.naming;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.NamingException;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.j2ee.JNDIUtils;
import uk.org.synotra.util.string.StringUtils;

/**
 * A simple bean that takes a jndi name and a bean and binds at at start and removes at stop
 */
public class JNDIBinder {
    private final Log log = LogFactory.getLog( getClass() );

    private String jndiName;
    private Object value;

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName( String jndiName ) {
        this.jndiName = jndiName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue( Object value ) {
        this.value = value;
    }

    @PostConstruct
    public void start() throws NamingException {
        // If either check fails, start stops before anything is bound. A missing name or value is
        // reported as NullPointerException, not NamingException.
        if( StringUtils.isStringEmpty( jndiName ) ) {
            throw new NullPointerException( "No jndiName defined" );
        }
        if( value == null ) {
            throw new NullPointerException( "No bean available to bind to " + jndiName );
        }

        JNDIUtils.bind( jndiName, value );
        log.debug( "Bound %s", jndiName, value.getClass().getName() );
    }

    @PreDestroy
    public void stop() {
        if( StringUtils.isStringNotEmpty( jndiName ) && value != null ) {
            try {
                JNDIUtils.unbind( jndiName );
                log.debug( "unbound %s", jndiName );
            }
            catch( Exception ex ) {
                // Ignore
            }
        }
    }
}
