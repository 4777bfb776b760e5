/*
 * After each bean is initialized, it is added to the inherited queue for the PreShutdown
 * annotation. Calling invoke later runs the queue.
 */
package uk.org.synotra.kernel.config;

import org.springframework.beans.BeansException;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.PreShutdown;

@Bean(name = "kernel/processor/preShutdown")
public class PreShutdownBeanPostProcessor
        extends AbstractInvocationBeanPostProcessor
{

    @Override
    public Object postProcessAfterInitialization( final Object bean,
                                                  final String name )
            throws BeansException
    {
        // The leading 0 gives a queue position, unlike the positionless call in
        // PostInitBeanPostProcessor.
        queue.addAnnotation( 0, bean, PreShutdown.class );
        return bean;
    }

}
