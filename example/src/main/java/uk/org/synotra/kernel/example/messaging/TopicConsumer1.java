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

@Bean(name = "exampleTopicConsumer1")
@Consumes("testTopic")
public class TopicConsumer1
        extends ConcurrencySupport
        implements Consumer
{

    public <T> void consumeMessage(Message<T> message)
            throws MessagingException
    {
        // Logging the thread shows in the log output which thread each call ran on.
        getLog().info("Received: %s on %s", message, Thread.currentThread());
    }
}
