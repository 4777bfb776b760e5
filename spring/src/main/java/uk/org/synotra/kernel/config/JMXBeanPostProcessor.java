/*
 * Registers each initialized bean that exposes an MBean or MXBean interface with a JMX
 * MBeanServer, and unregisters it before the bean is destroyed. Both hooks build the ObjectName
 * through getObjectName from the bean's class and bean name, so registration and removal use the
 * same name. setServer must supply the server before any compliant bean passes through. Naming or
 * server errors surface as FatalBeanException, and the processor always passes itself through
 * untouched.
 */
package uk.org.synotra.kernel.config;

import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

@Bean(name = "kernel/processor/jmx")
public class JMXBeanPostProcessor
        implements DestructionAwareBeanPostProcessor
{

    private final Log log = LogFactory.getLog( getClass() );
    /**
     * Stays null until setServer is called, yet both hooks use it for every compliant bean.
     */
    private MBeanServer server;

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
        // The processor is returned unchanged and never registered as an MBean.
        if( bean == this ) {
            return bean;
        }

        if( isMBeanCompliant( bean ) ) {
            try {
                ObjectName on = getObjectName( bean.getClass(), name );
                server.registerMBean( bean, on );
                log.debug( "Registered MBean for %s as %s", name, on );
            }
            catch( FatalBeanException fbe ) {
                // Rethrown unchanged so an invalid-name failure from getObjectName is not wrapped
                // a second time.
                throw fbe;
            }
            catch( Exception ex ) {
                throw new FatalBeanException( "Failed to register mbean for " + name, ex );
            }
        }

        return bean;
    }

    @Override
    public void postProcessBeforeDestruction( final Object bean,
                                              final String name )
            throws BeansException
    {
        if( (bean != this) && isMBeanCompliant( bean ) ) {
            try {
                ObjectName on = getObjectName( bean.getClass(), name );
                // Only names actually present are removed, so a bean that was never registered, or
                // is already gone, is passed over without error.
                if( server.isRegistered( on ) ) {
                    server.unregisterMBean( on );
                    log.debug( "Unegistered MBean for %s as %s", name, on );
                }
            }
            catch( FatalBeanException fbe ) {
                throw fbe;
            }
            catch( Exception ex ) {
                throw new FatalBeanException( "Failed to register mbean for " + name, ex );
            }
        }
    }

    /**
     * Looks only at interfaces declared directly by the bean's own class, because getInterfaces
     * leaves out those a superclass implements. For example, a class implementing CacheMBean
     * qualifies by name. A subclass of it that declares no interface of its own does not qualify.
     * A null bean is never compliant.
     */
    public static boolean isMBeanCompliant( final Object bean )
    {
        if( bean == null ) {
            return false;
        }

        // Is it an MBean?
        Class<?>[] interfaces = bean.getClass().getInterfaces();
        if( (interfaces == null) || (interfaces.length == 0) ) {
            return false;
        }

        for( Class<?> inter : interfaces ) {
            String nm = inter.getSimpleName();
            // Both suffixes are tested because a name like StatsMXBean ends in XBean, not MBean.
            if( nm.endsWith( "MBean" ) || nm.endsWith( "MXBean" ) ) {
                return true;
            }

            // Catches interfaces without either suffix that carry @MXBean. An interface marked
            // @MXBean(false) does not count.
            MXBean mx = inter.getAnnotation( MXBean.class );
            if( (mx != null) && mx.value() ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the name in priority order: an ObjectName annotation on the class wins; next, a bean
     * name without a colon goes under domain synotra.kernel.beans with key id; otherwise the bean
     * name is parsed as a full ObjectName. Example: bean name cache gives
     * synotra.kernel.beans:id=cache, while app:type=Cache is used as given.
     */
    public static ObjectName getObjectName( final Class<?> clazz, String name )
    {
        try {

            // Check for @ObjectName on bean's definition
            uk.org.synotra.kernel.annotations.ObjectName ona =
                                                       clazz.getAnnotation( uk.org.synotra.kernel.annotations.ObjectName.class );
            if( ona != null ) {
                return new ObjectName( ona.value() );
            }

            // If we are not pre-formatted into an ObjectName
            if( !name.contains( ":" ) ) {
                // Place in the default kernel domain under our name
                return new ObjectName( "synotra.kernel.beans", "id", name );
            }

            // We are pre-formatted
            return new ObjectName( name );
        }
        catch( MalformedObjectNameException mone ) {
            // The message shows the bean name, even when the malformed value came from the
            // annotation.
            throw new FatalBeanException( "Invalid ObjectName " + name, mone );
        }
    }

    public MBeanServer getServer()
    {
        return server;
    }

    @Reference("mbeanServer")
    public void setServer( final MBeanServer server )
    {
        this.server = server;
    }

}
