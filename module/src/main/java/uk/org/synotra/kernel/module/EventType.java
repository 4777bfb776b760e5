package uk.org.synotra.kernel.module;

/**
 * An enumeration of the types of {@link ModuleEvent} that can occur.
 */
public enum EventType
{

    /**
     * An application is starting.
     */
    STARTING,
    /**
     * An application has started.
     */
    STARTED,
    /**
     * An application has failed.
     */
    FAILED,
    /**
     * An inter-module message.
     * <p>
     * Data held in the event can be of any type.
     */
    IPC;
}
