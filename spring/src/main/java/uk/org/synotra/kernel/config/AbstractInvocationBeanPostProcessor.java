/*
 * Base for post-processors that gather annotated beans into a shared InvocationList and fire the
 * list later. Subclasses add to queue in their after-initialization hook.
 */
package uk.org.synotra.kernel.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import uk.org.synotra.util.reflect.InvocationList;
import uk.org.synotra.util.reflect.Invoke;

public abstract class AbstractInvocationBeanPostProcessor
        implements BeanPostProcessor,
                   Invoke
{

    protected final InvocationList queue = new InvocationList();

    @Override
    public Object postProcessBeforeInitialization( final Object bean,
                                                   final String name )
            throws BeansException
    {
        return bean;
    }

    @Override
    public Object invoke( final Object... args )
            throws Exception
    {
        // All the arguments are handed to queue.invokeAll, and the result is always null.
        queue.invokeAll( args );
        return null;
    }

}
