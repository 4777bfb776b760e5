/*
 * A consumer tied to one destination that keeps a set of member consumers.
 */
package uk.org.synotra.kernel.messaging;

public interface Topic
        extends Consumer
{

    Destination getDestination();

    boolean addMember(Consumer member);

    boolean removeMember(Consumer member);

    boolean containsMember(Consumer member);

}
