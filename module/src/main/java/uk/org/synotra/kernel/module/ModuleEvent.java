package uk.org.synotra.kernel.module;

/**
 * A class containing an event which all {@link Module}s can be notified of.
 */
public class ModuleEvent<T>
{

    /**
     * The fields are final and there are no setters. The data object itself is stored as given,
     * not copied.
     */
    final private EventType eventType;
    final private String moduleName;
    final private T data;

    /**
     * Creates a new event with no data.
     * <p>
     * @param eventType
     * @param moduleName
     * @return Event
     */
    public static ModuleEvent<Object> create( EventType eventType,
                                              String moduleName )
    {
        // The data is null and the event is typed as Object.
        return create( eventType, moduleName, null );
    }

    /**
     * Creates a new event with no data.
     * <p>
     * @param eventType
     * @param module
     * @return Event
     */
    public static ModuleEvent<Object> create( EventType eventType,
                                              Module module )
    {
        return create( eventType, module, null );
    }

    /**
     * Creates a new event with optional data
     * <p>
     * @param <T>
     * @param eventType
     * @param module
     * @param data
     * @return Event
     */
    public static <T> ModuleEvent<T> create( EventType eventType,
                                             Module module,
                                             T data )
    {
        // The module name is the fully-qualified class name, so two instances of one class produce
        // the same name. module must not be null.
        return create( eventType, module.getClass().getName(), data );
    }

    /**
     * Creates a new event with optional data
     *
     * @param <T>
     * @param eventType
     * @param moduleName
     * @param data
     * @return Event
     */
    public static <T> ModuleEvent<T> create( EventType eventType,
                                             String moduleName,
                                             T data )
    {
        return new ModuleEvent<>( eventType, moduleName, data );
    }

    /**
     * Private, so events are only built through the create methods.
     */
    private ModuleEvent( EventType eventType, String moduleName, T data )
    {
        this.eventType = eventType;
        this.moduleName = moduleName;
        this.data = data;
    }

    public T getData()
    {
        return data;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public String getModuleName()
    {
        return moduleName;
    }

}
