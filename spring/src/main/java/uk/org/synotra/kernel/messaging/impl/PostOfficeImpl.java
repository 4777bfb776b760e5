/*
 * Maps destination names to mailboxes in a ConcurrentHashMap. The messaging factory fills it
 * through register and reads it through getMailBox when sending, and consumers are added and
 * removed through the mailbox that a destination's name leads to. Lookups go by name only, so a
 * Destination object that was never registered still finds the mailbox of a registered destination
 * with the same name.
 */
package uk.org.synotra.kernel.messaging.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.Destination;
import uk.org.synotra.kernel.messaging.MailBox;
import uk.org.synotra.kernel.messaging.MessagingException;
import uk.org.synotra.kernel.messaging.PostOffice;

/**
 * The mailboxes of the destinations, by name.
 */
public class PostOfficeImpl
        implements PostOffice
{

    private final Map<String, MailBox> mailBoxes = new ConcurrentHashMap<>();

    /**
     * Registers the mailbox, unless one of that name is there: then that one stays and is returned, if it is of
     * the same type.
     */
    MailBox register( MailBox mailBox )
            throws MessagingException
    {
        Destination destination = mailBox.getDestination();
        // putIfAbsent makes registration atomic: when two threads register one name, only one
        // mailbox is stored, and the other caller gets that stored one back.
        MailBox existing = mailBoxes.putIfAbsent( destination.getName(), mailBox );
        if( existing == null ) {
            return mailBox;
        }
        // Example: with a queue named queue, registering a topic of that name throws, while
        // registering a second queue returns the first.
        if( existing.getDestination().getType() != destination.getType() ) {
            throw new MessagingException( "The Destination " + destination.getName() + " is a " + existing.getDestination().getType() );
        }
        return existing;
    }

    MailBox getMailBox( Destination destination )
            throws MessagingException
    {
        // A null destination is reported as missing instead of raising a NullPointerException, and
        // the message then reads "The Destination null does not exist".
        MailBox mailBox = destination == null ? null : mailBoxes.get( destination.getName() );
        if( mailBox == null ) {
            throw new MessagingException( "The Destination " + destination + " does not exist" );
        }
        return mailBox;
    }

    @Override
    public void addConsumer( Destination destination, Consumer consumer )
            throws MessagingException
    {
        // An unknown destination throws before anything is stored, so a consumer cannot be
        // registered ahead of its destination's creation.
        getMailBox( destination ).addMember( consumer );
    }

    @Override
    public void removeConsumer( Destination destination, Consumer consumer )
            throws MessagingException
    {
        getMailBox( destination ).removeMember( consumer );
    }

    @Override
    public Destination getDestination( String name )
    {
        // Returns null for an unknown name, unlike getMailBox, which throws.
        MailBox mailBox = mailBoxes.get( name );
        return mailBox == null ? null : mailBox.getDestination();
    }

}
