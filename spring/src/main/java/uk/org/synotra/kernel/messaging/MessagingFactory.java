/*
 * An abstract factory, looked up as the kernel bean messagingFactory, that creates queue and topic
 * destinations and sends messages. The final overloads fill in defaults and funnel into the two
 * abstract three-argument creators. Subclasses implement those creators along with getPostOffice
 * and send.
 */
package uk.org.synotra.kernel.messaging;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.util.concurrent.ConcurrencySupport;

public abstract class MessagingFactory
        extends ConcurrencySupport
{

    public static MessagingFactory getInstance()
    {
        return Kernel.getInstance().getBean("messagingFactory");
    }

    public final Destination createDestination(String name, String type) throws MessagingException
    {
        // The type string is matched without regard to case, so "Queue" gives a queue. An unknown
        // name throws IllegalArgumentException from DestinationType.
        return createDestination(name, DestinationType.getType(type.toUpperCase()));
    }

    public final Destination createDestination(String name, DestinationType type) throws MessagingException
    {
        switch (type) {
            case QUEUE:
                return createQueue(name);
            case TOPIC:
                return createTopic(name);
            default:
                throw new IllegalArgumentException("Illegal DestinationType " + type);
        }
    }

    public abstract PostOffice getPostOffice();

    public abstract <T> void send(Message<T> message);

    public final Destination createQueue(String name) throws MessagingException
    {
        // Defaults are an unbounded limit of Integer.MAX_VALUE and replication switched on.
        return createQueue(name, Integer.MAX_VALUE, true);
    }

    public final Destination createQueue(String name, int limit) throws MessagingException
    {
        return createQueue(name, limit, true);
    }

    public abstract Destination createQueue(String name, int limit, boolean replicate) throws MessagingException;

    public final Destination createTopic(String name) throws MessagingException
    {
        // Chains through the two-argument overload, so it ends as createTopic(name,
        // Integer.MAX_VALUE, true).
        return createTopic(name, Integer.MAX_VALUE);
    }

    public final Destination createTopic(String name, int limit) throws MessagingException
    {
        return createTopic(name, limit, true);
    }

    public abstract Destination createTopic(String name, int limit, boolean replicate) throws MessagingException;

}
