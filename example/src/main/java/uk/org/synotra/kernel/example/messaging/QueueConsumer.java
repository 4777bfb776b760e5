/*
 * Logs each message passed to consumeMessage together with the thread that calls it, and does
 * nothing else with the message.
 */
package uk.org.synotra.kernel.example.messaging;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.messaging.Consumes;
import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.Message;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.util.concurrent.ConcurrencySupport;

@Bean(name = "queueConsumer")
@Consumes("testQueue")
public class QueueConsumer
        extends ConcurrencySupport
        implements Consumer
{

    public <T> void consumeMessage(Message<T> message)
            throws MessagingException
    {
        // The message and the current thread fill the two %s placeholders, so each log line shows
        // which thread made the call.
        getLog().info("Received: %s on %s", message, Thread.currentThread());
    }
}
