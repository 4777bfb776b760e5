/*
 * After each bean is initialized, it is added to the inherited queue for the PostInit annotation.
 * The add uses no position, so each entry goes where addAnnotation puts it by default. Calling
 * invoke later runs the queue.
 */
package uk.org.synotra.kernel.config;

import org.springframework.beans.BeansException;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.PostInit;

@Bean(name = "kernel/processor/postInit")
public class PostInitBeanPostProcessor
        extends AbstractInvocationBeanPostProcessor
{

    @Override
    public Object postProcessAfterInitialization( final Object bean,
                                                  final String name )
            throws BeansException
    {
        queue.addAnnotation( bean, PostInit.class );
        return bean;
    }

}
