/*
 * Delivers each message of a topic destination to every current consumer, in the order they were
 * added. With no consumers, nothing happens.
 */
package uk.org.synotra.kernel.messaging.impl;

import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.DestinationType;
import uk.org.synotra.kernel.messaging.Message;
import uk.org.synotra.kernel.messaging.Topic;

/**
 * Gives each message to every member.
 */
public class TopicImpl
        extends MailBoxImpl
        implements Topic
{

    public TopicImpl( String name, int limit, boolean replicate )
    {
        super( new DestinationImpl( name, DestinationType.TOPIC ), limit, replicate );
    }

    @Override
    public <T> void consumeMessage( Message<T> message )
    {
        // The copy-on-write list is walked as it stood when the loop began, so adding or removing
        // a consumer during delivery does not alter this delivery. An exception from one member
        // stops delivery to the members after it.
        for( Consumer member : members ) {
            member.consumeMessage( message );
        }
    }

}
