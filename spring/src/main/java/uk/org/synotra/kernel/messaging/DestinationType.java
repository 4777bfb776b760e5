/*
 * The two kinds of message destination.
 */
package uk.org.synotra.kernel.messaging;

public enum DestinationType
{

    QUEUE, TOPIC;

    public static DestinationType getType(String name)
    {
        // Case-insensitive: "topic" gives TOPIC, and an unknown name throws
        // IllegalArgumentException.
        return valueOf(name.toUpperCase());
    }

}
