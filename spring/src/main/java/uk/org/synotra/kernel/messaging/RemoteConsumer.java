/*
 * Marks a consumer as remote; it adds no methods to Consumer.
 */
package uk.org.synotra.kernel.messaging;

public interface RemoteConsumer
        extends Consumer
{
}
