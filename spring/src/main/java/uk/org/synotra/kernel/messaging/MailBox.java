/*
 * A consumer that fronts a destination, holds member consumers, and may be clustered.
 */
package uk.org.synotra.kernel.messaging;

public interface MailBox
        extends Consumer
{

    boolean isClustered();

    Destination getDestination();

    boolean addMember(Consumer member);

    boolean removeMember(Consumer member);

    boolean containsMember(Consumer member);

}
