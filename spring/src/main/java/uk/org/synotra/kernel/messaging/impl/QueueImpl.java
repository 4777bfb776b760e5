/*
 * Delivers each message of a queue destination to one consumer, choosing members in turn by a
 * counter that all callers share.
 */
package uk.org.synotra.kernel.messaging.impl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.DestinationType;
import uk.org.synotra.kernel.messaging.Message;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.kernel.messaging.Queue;

/**
 * Gives each message to one member, the members taking their turn.
 */
public class QueueImpl
        extends MailBoxImpl
        implements Queue
{

    private final AtomicInteger next = new AtomicInteger();

    public QueueImpl( String name, int limit, boolean replicate )
    {
        super( new DestinationImpl( name, DestinationType.QUEUE ), limit, replicate );
    }

    @Override
    public <T> void consumeMessage( Message<T> message )
    {
        List<Consumer> consumers = members;
        if( consumers.isEmpty() ) {
            // With no consumers, the message is refused with an exception rather than dropped.
            throw new MessagingException( "No consumer on " + getDestination() );
        }
        // floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE into
        // negative values. With two members, counter values 0, 1, 2, 3 pick members 0, 1, 0, 1.
        consumers.get( Math.floorMod( next.getAndIncrement(), consumers.size() ) ).consumeMessage( message );
    }

}
