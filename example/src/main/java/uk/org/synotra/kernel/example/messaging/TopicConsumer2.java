/*
 * Logs each message passed to consumeMessage together with the calling thread, and does nothing
 * else with it.
 */
package uk.org.synotra.kernel.example.messaging;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.messaging.Consumes;
import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.Message;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.util.concurrent.ConcurrencySupport;

@Bean(name = "exampleTopicConsumer2")
@Consumes("testTopic")
public class TopicConsumer2
        extends ConcurrencySupport
        implements Consumer
{

    public <T> void consumeMessage(Message<T> message)
            throws MessagingException
    {
        // The message is only logged, not read or changed, and the thread shows which one made
        // this call.
        getLog().info("Received: %s on %s", message, Thread.currentThread());
    }
}
