/*
 * Creates destinations and delivers messages within this JVM through one PostOfficeImpl that it
 * owns. createQueue and createTopic register a QueueImpl or TopicImpl under its name and return
 * that mailbox's destination. send looks up the mailbox of the message's target and hands it the
 * message on the calling thread.
 */
package uk.org.synotra.kernel.messaging.impl;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.messaging.Destination;
import uk.org.synotra.kernel.messaging.Message;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.kernel.messaging.MessagingFactory;
import uk.org.synotra.kernel.messaging.PostOffice;

/**
 * The kernel's messaging: destinations in this JVM, messages handed to their consumers on the sender's thread.
 */
@Bean(name = "messagingFactory")
public class MessagingFactoryImpl
        extends MessagingFactory
{

    private final PostOfficeImpl postOffice = new PostOfficeImpl();

    @Override
    public PostOffice getPostOffice()
    {
        return postOffice;
    }

    @Override
    public <T> void send( Message<T> message )
    {
        // Throws MessagingException if the target is null or not registered, and any exception a
        // consumer throws reaches the sender.
        postOffice.getMailBox( message.getTo() ).consumeMessage( message );
    }

    @Override
    public Destination createQueue( String name, int limit, boolean replicate )
            throws MessagingException
    {
        // If the name already belongs to a queue, this new QueueImpl is discarded and the existing
        // destination is returned, so the first limit and replicate values stay in force.
        return postOffice.register( new QueueImpl( name, limit, replicate ) ).getDestination();
    }

    @Override
    public Destination createTopic( String name, int limit, boolean replicate )
            throws MessagingException
    {
        return postOffice.register( new TopicImpl( name, limit, replicate ) ).getDestination();
    }

}
