/*
 * Supplies a Jersey component by looking it up in the kernel under its bean name on every call.
 */
package uk.org.synotra.kernel.rs;

import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;

import uk.org.synotra.kernel.Kernel;

public class KernelManagedComponentProvider
        implements IoCInstantiatedComponentProvider
{

    private final String beanName;

    public KernelManagedComponentProvider(String beanName)
    {
        this.beanName = beanName;
    }

    @Override
    public Object getInjectableInstance(Object o)
    {
        // The object Jersey passes in is ignored; the kernel bean is returned instead.
        return getInstance();
    }

    @Override
    public Object getInstance()
    {
        return Kernel.getInstance().getBean(beanName);
    }

}
