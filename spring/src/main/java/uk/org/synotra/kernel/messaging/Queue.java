package uk.org.synotra.kernel.messaging;

public interface Queue
        extends Consumer
{

    Destination getDestination();

    boolean addMember(Consumer member);

    boolean removeMember(Consumer remember);

    boolean containsMember(Consumer member);

}
