/*
 * Holds a messaging destination's name and queue-or-topic type, and serializes them by hand.
 * writeExternal writes the name, then the type constant's name, as two UTF strings; readExternal
 * reads them back in the same order. The no-argument constructor leaves both fields null until
 * readExternal fills them.
 */
package uk.org.synotra.kernel.messaging.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import uk.org.synotra.kernel.messaging.Destination;
import uk.org.synotra.kernel.messaging.DestinationType;

/**
 * A destination: a name and whether it is a queue or a topic.
 */
public final class DestinationImpl
        implements Destination
{

    private static final long serialVersionUID = 1L;
    private String name;
    private DestinationType type;

    public DestinationImpl()
    {
    }

    public DestinationImpl( String name, DestinationType type )
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Reads a destination that {@link #writeExternal(ObjectOutput)} wrote.
     */
    public DestinationImpl( ObjectInput in )
            throws IOException
    {
        readExternal( in );
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public DestinationType getType()
    {
        return type;
    }

    @Override
    public void writeExternal( ObjectOutput out )
            throws IOException
    {
        // writeUTF cannot take a null name and rejects strings over 65535 encoded bytes; the write
        // order must match readExternal.
        out.writeUTF( name );
        out.writeUTF( type.name() );
    }

    @Override
    public void readExternal( ObjectInput in )
            throws IOException
    {
        name = in.readUTF();
        // valueOf throws IllegalArgumentException for a name that is not a DestinationType
        // constant.
        type = DestinationType.valueOf( in.readUTF() );
    }

    @Override
    public boolean equals( Object o )
    {
        // A queue and a topic with the same name are not equal.
        return o instanceof DestinationImpl && name.equals( ((DestinationImpl) o).name )
                && type == ((DestinationImpl) o).type;
    }

    @Override
    public int hashCode()
    {
        // Hashing by name alone stays consistent with equals, since equal destinations always
        // share a name.
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return type + ":" + name;
    }

}
