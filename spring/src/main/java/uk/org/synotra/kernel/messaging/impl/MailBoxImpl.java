/*
 * Holds the consumers registered for one destination and the settings the destination was created
 * with, and leaves delivery to subclasses, which read the shared members list. Members live in a
 * copy-on-write list, so a subclass can walk or index it while other threads add or remove
 * consumers. Each such change copies the whole list.
 */
package uk.org.synotra.kernel.messaging.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.org.synotra.kernel.messaging.Consumer;
import uk.org.synotra.kernel.messaging.Destination;
import uk.org.synotra.kernel.messaging.MailBox;

/**
 * The members of one destination. There is no cluster, so a mailbox is clustered only in that it was asked to
 * replicate.
 */
public abstract class MailBoxImpl
        implements MailBox
{

    /**
     * Nothing checks for an existing entry, so a consumer added twice is a member twice.
     */
    protected final List<Consumer> members = new CopyOnWriteArrayList<>();
    private final Destination destination;
    private final int limit;
    private final boolean replicate;

    protected MailBoxImpl( Destination destination, int limit, boolean replicate )
    {
        this.destination = destination;
        this.limit = limit;
        this.replicate = replicate;
    }

    @Override
    public boolean isClustered()
    {
        return replicate;
    }

    @Override
    public Destination getDestination()
    {
        return destination;
    }

    @Override
    public boolean addMember( Consumer member )
    {
        return members.add( member );
    }

    @Override
    public boolean removeMember( Consumer member )
    {
        // Removes only the first occurrence, so a consumer added twice stays a member once.
        return members.remove( member );
    }

    @Override
    public boolean containsMember( Consumer member )
    {
        return members.contains( member );
    }

}
