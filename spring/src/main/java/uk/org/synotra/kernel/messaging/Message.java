/*
 * An externalizable message carrying an id, from and to destinations, and a typed payload.
 */
package uk.org.synotra.kernel.messaging;

import java.io.Externalizable;
import java.util.UUID;

public interface Message<T>
        extends Externalizable
{

    UUID getId();

    Destination getFrom();

    void setFrom(Destination from);

    Destination getTo();

    void setTo(Destination to);

    T getPayload();

    /**
     * Returns the payload being replaced.
     */
    T setPayload(T payload);

    boolean isLocal();

}
