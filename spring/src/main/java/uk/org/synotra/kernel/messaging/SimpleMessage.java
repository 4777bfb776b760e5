/*
 * A final implementation of Message that holds its fields directly and serialises them by hand.
 * Constructors fill any mix of from, to and payload, and the id stays null until setId is called.
 * writeExternal and readExternal must stay in step: each field is preceded by a presence flag, and
 * the reader rebuilds destinations as DestinationImpl from the same stream.
 */
package uk.org.synotra.kernel.messaging;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import uk.org.synotra.kernel.messaging.impl.DestinationImpl;

public final class SimpleMessage<T>
        implements Message<T>
{

    private static final long serialVersionUID = 7337541866383568575L;
    private UUID id;
    private Destination from;
    private Destination to;
    private T payload;
    /**
     * Not serialised. readExternal sets it to true, while a message built by a constructor starts
     * false until setLocal is called.
     */
    private transient boolean local;

    public SimpleMessage()
    {
    }

    public SimpleMessage(Destination to)
    {
        this.to = to;
    }

    public SimpleMessage(T payload)
    {
        this.payload = payload;
    }

    public SimpleMessage(Destination to, T payload)
    {
        this.to = to;
        this.payload = payload;
    }

    public SimpleMessage(Destination from, Destination to, T payload)
    {
        this.from = from;
        this.to = to;
        this.payload = payload;
    }

    @Override
    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    @Override
    public Destination getFrom()
    {
        return from;
    }

    @Override
    public void setFrom(Destination from)
    {
        this.from = from;
    }

    @Override
    public Destination getTo()
    {
        return to;
    }

    @Override
    public void setTo(Destination to)
    {
        this.to = to;
    }

    @Override
    public T getPayload()
    {
        return payload;
    }

    @Override
    public T setPayload(T payload)
    {
        // Returns the payload being replaced, or null if there was none.
        T ret = this.payload;
        this.payload = payload;
        return ret;
    }

    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName()).append('[');
        toStringBuilder(sb);
        return sb.append(']').toString();
    }

    /**
     * Appends name=value only for non-null values, putting a comma first when an earlier field was
     * written. Returns whether anything has been written so far.
     */
    protected final boolean append(StringBuilder sb, boolean lastAppend, String name, Object val)
    {
        if (val != null) {
            if (lastAppend)
                sb.append(',');
            sb.append(name).append('=').append(val);
            return true;
        }
        else
            return lastAppend;
    }

    /**
     * Overridable method designed to append text to the builder
     *
     * @param sb builder
     *
     * @return true if text was appended
     */
    protected boolean toStringBuilder(StringBuilder sb)
    {
        // Example: with only to and payload set, the result is "to=...,payload=...". The null id
        // and from are skipped, so the flag is still false at to and adds the comma only before
        // payload.
        boolean append = false;
        append = append(sb, append, "id", id);
        append = append(sb, append, "from", from);
        append = append(sb, append, "to", to);
        append = append(sb, append, "payload", payload);
        return append;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // A boolean flag before each field lets null fields be skipped. The UUID is written as its
        // two longs, most significant first.
        out.writeBoolean(id != null);
        if (id != null) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }

        out.writeBoolean(from != null);
        if (from != null)
            from.writeExternal(out);

        out.writeBoolean(to != null);
        if (to != null)
            to.writeExternal(out);

        out.writeBoolean(payload != null);
        // The payload goes through standard object serialisation, so at runtime it must be
        // Serializable or Externalizable.
        if (payload != null)
            out.writeObject(payload);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // All fields are reset first so that a reused instance keeps nothing from its earlier
        // state.
        id = null;
        from = null;
        to = null;
        payload = null;
        local = true;

        if (in.readBoolean())
            id = new UUID(in.readLong(), in.readLong());

        // Destinations come back as DestinationImpl whatever concrete type was written, so the
        // destination's writeExternal output must match what that constructor reads.
        if (in.readBoolean())
            from = new DestinationImpl(in);

        if (in.readBoolean())
            to = new DestinationImpl(in);

        // The cast is unchecked, so a payload of another type only fails where the caller uses it
        // as T.
        if (in.readBoolean())
            payload = (T) in.readObject();
    }

    @Override
    public boolean isLocal()
    {
        return local;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

}
