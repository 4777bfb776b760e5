package uk.org.synotra.kernel.messaging;

/**
 * A simple interface used to consume a {@link Message}
 *
 */
public interface Consumer
{
    <T> void consumeMessage(Message<T> message);
}
