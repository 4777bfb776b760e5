/*
 * An addressable message target with a name and a queue-or-topic type, externalizable for
 * transfer.
 */
package uk.org.synotra.kernel.messaging;

import java.io.Externalizable;

public interface Destination extends Externalizable
{

    public String getName();

    public DestinationType getType();

}
