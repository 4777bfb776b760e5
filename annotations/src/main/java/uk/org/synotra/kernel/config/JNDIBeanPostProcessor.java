/*
 * Binds each initialised bean into JNDI under a name from getName, and unbinds it under the same
 * name before destruction. The name comes from the class's @LocalBinding value or, failing that,
 * from a bean name that starts with '/'. Beans matching neither are left out of JNDI.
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

@Bean(name = "jndiBeanPostProcessor")
public class JNDIBeanPostProcessor
        implements DestructionAwareBeanPostProcessor
{
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void postProcessBeforeDestruction(Object bean, String name) throws BeansException
    {
        // Unbind failures are swallowed so that destruction of the bean carries on.
        try {
            String lbn = getName(bean, name);
            if (StringUtils.isStringNotEmpty(lbn)) {
                JNDIUtils.unbind(lbn);
                log.debug("Unbound %s as %s in jndi", name, lbn);
            }
        }
        catch (NamingException ex) {
            // Ignored
        }

    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String name) throws BeansException
    {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String name) throws BeansException
    {
        try {
            String lbn = getName(bean, name);
            if (StringUtils.isStringNotEmpty(lbn)) {
                JNDIUtils.bind(lbn, bean);
                log.debug("Bound %s as %s in jndi", name, lbn);
            }
        }
        catch (NamingException ex) {
            // A bind failure aborts creation of the bean.
            throw new FatalBeanException("Failed to register " + name + " in jndi", ex);
        }
        return bean;
    }

    private String getName(Object bean, String name)
    {
        // A null bean yields its bean name unchanged.
        if (bean == null)
            return name;

        LocalBinding b = bean.getClass().getAnnotation(LocalBinding.class);
        // The annotation wins. Otherwise a leading slash marks the bean for binding: "/jdbc/main"
        // binds as "jdbc/main", while "dataSource" gives null and no binding.
        if (b != null)
            return b.value();
        else
            return name.startsWith("/") ? name.substring(1) : null;
    }

}
