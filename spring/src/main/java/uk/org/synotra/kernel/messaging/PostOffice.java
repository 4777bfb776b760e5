/*
 * Registers and removes consumers on destinations, and looks destinations up by name.
 */
package uk.org.synotra.kernel.messaging;

public interface PostOffice
{

    void addConsumer(Destination destination, Consumer consumer)
            throws MessagingException;

    void removeConsumer(Destination destination, Consumer consumer)
            throws MessagingException;

    Destination getDestination(String name);

}
