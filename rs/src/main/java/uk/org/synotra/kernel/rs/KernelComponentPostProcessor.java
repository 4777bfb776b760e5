/*
 * Collects the classes of container-built beans that Jersey treats as JAX-RS providers or root
 * resources, so the servlet container can register them. Spring calls the after-initialization
 * hook once for each bean, and each matching class goes into a shared set that getClasses exposes.
 */
package uk.org.synotra.kernel.rs;

import com.sun.jersey.api.core.ResourceConfig;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

@Bean(name = "kernel/rest/postProcessor", lazyInit = false)
public class KernelComponentPostProcessor
        implements BeanPostProcessor
{

    private final Log log = LogFactory.getLog(getClass());
    /**
     * Returned by reference, so classes added later show up for callers; the set keeps one entry
     * when several beans share a class.
     */
    private final Set<Class<?>> classes = new HashSet<Class<?>>();

    public Set<Class<?>> getClasses()
    {
        return classes;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        Class clazz = bean.getClass();
        // The provider check runs first, so a class passing both checks is logged only as a
        // provider; either way it lands in the same set.
        if (ResourceConfig.isProviderClass(clazz))
        {
            log.info("Registering bean %s of type %s as a provider class", beanName, clazz.getName());
            classes.add(clazz);
        }
        else if (ResourceConfig.isRootResourceClass(clazz))
        {
            log.info("Registering bean %s of type %s as a root resource class", beanName, clazz.getName());
            classes.add(clazz);
        }
        return bean;
    }

}
