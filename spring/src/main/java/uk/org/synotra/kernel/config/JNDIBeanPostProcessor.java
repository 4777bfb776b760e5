/*
 * Binds beans into JNDI after they are initialized and unbinds them before they are destroyed,
 * using the name chosen by getName. A bean is bound only when its class carries LocalBinding or
 * its bean name starts with a slash. All other beans pass through unchanged. A failed bind aborts
 * with FatalBeanException. A failed unbind is swallowed, so destruction goes on.
 */
package uk.org.synotra.kernel.config;

import javax.naming.NamingException;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.LocalBinding;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.util.j2ee.JNDIUtils;
import uk.org.synotra.util.string.StringUtils;

@Bean(name = "kernel/processor/jndi")
public class JNDIBeanPostProcessor
        implements DestructionAwareBeanPostProcessor
{

    private final Log log = LogFactory.getLog( getClass() );

    @Override
    public void postProcessBeforeDestruction( final Object bean,
                                              final String name )
            throws BeansException
    {
        try {
            String jndiName = getName( bean, name );
            // Filters out the null that getName returns for beans outside the JNDI namespace.
            if( StringUtils.isStringNotEmpty( jndiName ) ) {
                JNDIUtils.unbind( jndiName );
                log.debug( "Unbound %s as %s in jndi", name, jndiName );
            }
        }
        catch( NamingException ne ) {
            // Failures to unbind are ignored
        }
    }

    @Override
    public Object postProcessBeforeInitialization( final Object bean,
                                                   final String name )
            throws BeansException
    {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization( final Object bean,
                                                  final String name )
            throws BeansException
    {
        try {
            String jndiName = getName( bean, name );
            if( StringUtils.isStringNotEmpty( jndiName ) ) {
                // Binding happens after initialization, so the object stored is the one returned
                // to the container.
                JNDIUtils.bind( jndiName, bean );
                log.debug( "Bound %s as %s in jndi", name, jndiName );
            }

            return bean;
        }
        catch( NamingException ne ) {
            throw new FatalBeanException( "Failed to register " + name + " in jndi", ne );
        }
    }

    /**
     * Example: bean name /jdbc/main gives jdbc/main, and bean name cache gives null. A
     * LocalBinding value is used as given, whatever the bean name. A null bean yields the bean
     * name unchanged.
     */
    private String getName( final Object bean,
                            final String name )
    {
        // Special case
        if( bean == null ) {
            return name;
        }

        // Explicit name
        LocalBinding binding = bean.getClass().getAnnotation( LocalBinding.class );
        if( binding != null ) {
            return binding.value();
        }

        // Only return name if in JNDI namespace
        return name.startsWith( "/" ) ? name.substring( 1 ) : null;
    }

}
