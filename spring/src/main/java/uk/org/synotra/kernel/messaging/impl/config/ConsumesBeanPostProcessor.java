/*
 * Registers Spring beans whose class carries @Consumes as consumers of a messaging destination,
 * and removes them when the container destroys them. After initialization, each annotated bean
 * must implement Consumer. Its destination is then looked up in the PostOffice from the messaging
 * factory, using the annotation value, and the bean is added there. Failures become
 * FatalBeanException, which stops creation of that bean. Removal before destruction repeats the
 * lookup but swallows every exception, and messagingFactory must be injected before any annotated
 * bean is processed.
 */
package uk.org.synotra.kernel.messaging.impl.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.kernel.annotations.messaging.Consumes;
import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.Destination;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.kernel.messaging.MessagingFactory;
import uk.org.synotra.kernel.messaging.PostOffice;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

/**
 * Post process a Java bean and register it if it's annotated with @Consumes
 */
@Bean(name = "consumesBeanPostProcessor")
public class ConsumesBeanPostProcessor
    implements DestructionAwareBeanPostProcessor
{

    private final Log log = LogFactory.getLog( getClass() );
    private MessagingFactory messagingFactory;

    public MessagingFactory getMessagingFactory()
    {
        return messagingFactory;
    }

    @Reference( "messagingFactory" )
    public void setMessagingFactory( MessagingFactory messagingFactory )
    {
        this.messagingFactory = messagingFactory;
    }

    private Destination getDestination( PostOffice postOffice, Object bean )
        throws BeansException
    {
        // Callers check isConsumer first, so the annotation is present here. A name with no
        // matching destination raises FatalBeanException rather than returning null.
        Consumes consumes = bean.getClass().getAnnotation( Consumes.class );
        Destination destination = postOffice.getDestination( consumes.value() );
        if ( destination == null ) {
            throw new FatalBeanException( "The Destination " + consumes.value() + " does not exist" );
        }
        return destination;
    }

    @Override
    public void postProcessBeforeDestruction( Object bean, String beanName )
        throws BeansException
    {
        if ( isConsumer( bean, beanName ) ) {
            // Any failure here, including a missing destination or a bean that is not a Consumer,
            // is discarded and never reaches the container.
            try {
                PostOffice postOffice = messagingFactory.getPostOffice();
                Destination destination = getDestination( postOffice, bean );
                if ( destination != null ) {
                    log.info( "Undeploying consumer %s to %s", beanName, destination );
                    postOffice.removeConsumer( destination, (Consumer) bean );
                }
            }
            catch ( Exception ex ) {
            }
        }
    }

    @Override
    public Object postProcessBeforeInitialization( Object bean, String beanName )
        throws BeansException
    {
        // Nothing happens before initialization, so the bean is registered only after its init
        // callbacks have run.
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization( Object bean, String beanName )
        throws BeansException
    {
        if ( isConsumer( bean, beanName ) ) {
            if ( !(bean instanceof Consumer) ) {
                throw new FatalBeanException( "The bean " + beanName + " must implement " + Consumer.class.getName() );
            }
            PostOffice postOffice = messagingFactory.getPostOffice();
            Destination destination = getDestination( postOffice, bean );
            log.info( "Deploying consumer %s to %s", beanName, destination );
            try {
                postOffice.addConsumer( destination, (Consumer) bean );
            }
            catch ( MessagingException ex ) {
                throw new FatalBeanException( "Failed to deploy Consumer " + beanName, ex );
            }
        }
        // The same instance is returned, not a wrapper, so registering a consumer does not change
        // which object the container hands out.
        return bean;
    }

    private boolean isConsumer( Object bean, String beanName )
        throws BeansException
    {
        // Detection rests only on the annotation as reported by getAnnotation on the bean's
        // runtime class.
        return bean.getClass().getAnnotation( Consumes.class ) != null;
    }

}
