/*
 * Registers Spring beans that expose an MBean-style interface with the injected MBean server once
 * they are initialised, and unregisters them before they are destroyed. Both callbacks use
 * isMBeanCompliant to pick beans and getObjectName to derive the name, so a bean is unregistered
 * under the same name it was registered with. The server must be injected through setServer before
 * any compliant bean reaches these callbacks.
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

@Bean(name = "jmxBeanPostProcessor")
public class JMXBeanPostProcessor
        implements DestructionAwareBeanPostProcessor
{
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Set through setServer from the kernel bean named mbeanServer; it stays null until then.
     */
    private MBeanServer server;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String name) throws BeansException
    {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String name) throws BeansException
    {
        // Skips the processor itself, so it is never registered as an MBean.
        if (bean == this)
            return bean;

        if (isMBeanCompliant(bean)) {
            try {
                ObjectName on = getObjectName(bean.getClass(), name);
                server.registerMBean(bean, on);
                log.debug("Registered MBean for %s as %s", name, on);
            }
            catch (FatalBeanException ex) {
                // A FatalBeanException from getObjectName passes through unwrapped.
                throw ex;
            }
            catch (Exception ex) {
                // Any other failure, such as an ObjectName that is already registered, is wrapped
                // so the bean factory treats it as fatal.
                throw new FatalBeanException("Failed to register mbean for " + name, ex);
            }
        }

        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String name) throws BeansException
    {
        if (bean == this)
            return;

        if (isMBeanCompliant(bean)) {
            try {
                ObjectName on = getObjectName(bean.getClass(), name);
                // Checking first means a bean that was never registered, or is already gone, does
                // not raise InstanceNotFoundException.
                if (server.isRegistered(on)) {
                    server.unregisterMBean(on);
                    log.debug("Unegistered MBean for %s as %s", name, on);
                }
            }
            catch (FatalBeanException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new FatalBeanException("Failed to register mbean for " + name, ex);
            }
        }
    }

    public static boolean isMBeanCompliant(Object bean)
    {
        if (bean == null)
            return false;

        Class<?>[] clss = bean.getClass().getInterfaces();

        if (clss == null || clss.length == 0)
            return false;

        for (Class<?> c: clss) {
            String name = c.getSimpleName();

            if (name.endsWith("MBean") || name.endsWith("MXBean"))
                return true;

            MXBean m = c.getAnnotation(MXBean.class);
            if (m != null && m.value())
                return true;
        }

        return false;
    }

    public static ObjectName getObjectName(Class<?> clss, String name)
    {
        try {
            uk.org.synotra.kernel.annotations.ObjectName n = clss.getAnnotation(uk.org.synotra.kernel.annotations.ObjectName.class);
            // A class-level ObjectName annotation overrides the bean name entirely.
            if (n != null) // Use a specified ObjectName
                return new ObjectName(n.value());
            if (name.contains(":")) // The name contains a ':' so use it directly
                return new ObjectName(name);
            // Default form, for example bean "httpServer" becomes
            // synotra.kernel.beans:id=httpServer.
            return new ObjectName("synotra.kernel.beans", "id", name);

        }
        catch (MalformedObjectNameException ex) {
            throw new FatalBeanException("Invalid ObjectName " + name, ex);
        }
    }

    public MBeanServer getServer()
    {
        return server;
    }

    @Reference(value = "mbeanServer")
    public void setServer(MBeanServer server)
    {
        this.server = server;
    }

}
