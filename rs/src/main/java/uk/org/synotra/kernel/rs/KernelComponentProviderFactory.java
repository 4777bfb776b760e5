/*
 * Lets Jersey take resource and provider instances from the kernel instead of building them.
 * getBeanName reads a bean name from the class's annotations, and a KernelManagedComponentProvider
 * is made for that name; a class without one gets null, leaving Jersey to create it itself.
 */
package uk.org.synotra.kernel.rs;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.ServiceBean;
import uk.org.synotra.util.string.StringUtils;

public class KernelComponentProviderFactory
        implements IoCComponentProviderFactory
{

    @Override
    public IoCComponentProvider getComponentProvider(Class<?> type)
    {
        return getComponentProvider(null, type);
    }

    @Override
    public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> type)
    {
        String beanName = getBeanName(cc, type);
        // An annotation with an empty name is handled like no annotation at all.
        if (StringUtils.isStringEmpty(beanName))
        {
            return null;
        }
        return new KernelManagedComponentProvider(beanName);
    }

    protected String getBeanName(ComponentContext cc, Class<?> type)
    {
        // When a class carries both annotations, the @Bean name is used.
        Bean bean = type.getAnnotation(Bean.class);
        if (bean != null)
        {
            return bean.name();
        }
        ServiceBean serviceBean = type.getAnnotation(ServiceBean.class);
        if (serviceBean != null)
        {
            return serviceBean.name();
        }
        return null;
    }

}
