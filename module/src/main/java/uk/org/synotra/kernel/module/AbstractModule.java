/*
 * Stores the values handed to a module through the ModuleConfiguration setters (state, event
 * deque, class loader, directories, start date, application name, arguments, resolver) and returns
 * them from final getters, so subclasses cannot change how they are kept. Every life cycle
 * callback except start() and stop() gets an empty default here, so a concrete subclass must
 * supply those two and override only the others it needs. The state field is read and advanced by
 * the ModuleState visit methods. sendIPC can only work after setEventDeque has supplied the deque.
 */
package uk.org.synotra.kernel.module;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import uk.org.synotra.kernel.module.core.ModuleConfiguration;
import uk.org.synotra.kernel.module.core.ModuleLifeCycle;

/**
 * Base implementation of a module holding its configuration, with no-op life cycle callbacks.
 */
public abstract class AbstractModule
        implements Module,
                   ModuleLifeCycle,
                   ModuleConfiguration
{

    /**
     * Null until the CREATED visit sets it; ModuleState treats null as "not yet created" and skips
     * event relay for such a module.
     */
    private ModuleState state;
    /**
     * Shared queue that sendIPC writes into; it must be set before sendIPC is called, or the offer
     * dereferences null.
     */
    private BlockingDeque<ModuleEvent<?>> eventDeque;
    private ClassLoader classLoader;
    private File homeDirectory;
    private File libDirectory;
    private File configDirectory;
    private File dataDirectory;
    private File workDirectory;
    private Date applicationStartDate;
    private String applicationName;
    /**
     * May stay null; getArguments substitutes an empty list in that case.
     */
    private List<String> arguments;
    private ResourceResolver resolver;

    @Override
    public final ModuleState getModuleState()
    {
        return state;
    }

    @Override
    public final void setModuleState( final ModuleState state )
    {
        this.state = state;
    }

    /**
     * Lower values sort first under compareTo, so a subclass returning less than 1000 is ordered
     * ahead of modules that keep the default.
     */
    @Override
    public int getBootPriority()
    {
        // Default priority is 1000
        return 1000;
    }

    @Override
    public final void setEventDeque( BlockingDeque<ModuleEvent<?>> eventDeque )
    {
        this.eventDeque = eventDeque;
    }

    @Override
    public final ClassLoader getClassLoader()
    {
        return classLoader;
    }

    @Override
    public final void setClassLoader( final ClassLoader ldr )
    {
        this.classLoader = ldr;
    }

    /**
     * Returns the module's home directory.
     * <p>
     * @return Home directory of this module.
     */
    @Override
    public final File getHomeDirectory()
    {
        return homeDirectory;
    }

    @Override
    public final void setHomeDirectory( final File directory )
    {
        this.homeDirectory = directory;
    }

    /**
     * Returns the library directory for this module.
     * <p>
     * @return Module's library directory.
     */
    @Override
    public final File getLibDirectory()
    {
        return libDirectory;
    }

    @Override
    public final void setLibDirectory( final File libDirectory )
    {
        this.libDirectory = libDirectory;
    }

    @Override
    public final File getConfigDirectory()
    {
        return configDirectory;
    }

    @Override
    public final void setConfigDirectory( final File configDirectory )
    {
        this.configDirectory = configDirectory;
    }

    @Override
    public final File getDataDirectory()
    {
        return dataDirectory;
    }

    @Override
    public final void setDataDirectory( final File dataDirectory )
    {
        this.dataDirectory = dataDirectory;
    }

    /**
     * Returns the working directory for this module.
     * <p>
     * @return The module's working directory
     */
    @Override
    public final File getWorkDirectory()
    {
        return workDirectory;
    }

    @Override
    public final void setWorkDirectory( File workDirectory )
    {
        this.workDirectory = workDirectory;
    }

    /**
     * Returns the start date of this application.
     * <p>
     * This is when this application has been started.
     * <p>
     * @return Application start date
     */
    @Override
    public final Date getApplicationStartDate()
    {
        return applicationStartDate;
    }

    @Override
    public final void setApplicationStartDate( Date applicationStartDate )
    {
        this.applicationStartDate = applicationStartDate;
    }

    @Override
    public final String getApplicationName()
    {
        return applicationName;
    }

    @Override
    public final void setApplicationName( String applicationName )
    {
        this.applicationName = applicationName;
    }

    @Override
    public final List<String> getArguments()
    {
        // A null list becomes the immutable empty list, so callers can iterate without a null
        // check; otherwise the stored list itself is returned.
        return arguments == null ? Collections.emptyList() : arguments;
    }

    @Override
    public final void setArguments( List<String> arguments )
    {
        this.arguments = arguments;
    }

    /**
     * Wraps data in an IPC event whose module name is this object's fully qualified class name,
     * then offers it to the shared deque without blocking.
     */
    protected final <T> void sendIPC( T data )
    {
        eventDeque.offer( ModuleEvent.create( EventType.IPC, this, data ) );
    }

    @Override
    public final ResourceResolver getResourceResolver()
    {
        return resolver;
    }

    @Override
    public final void setResourceResolver( ResourceResolver resolver )
    {
        this.resolver = resolver;
    }

    @Override
    public final int compareTo( ModuleConfiguration o )
    {
        // Subtracts priorities: for example 500 against 1000 gives -500, so the 500 module sorts
        // first; equal priorities compare as 0.
        return getBootPriority() - o.getBootPriority();
    }

    /**
     * Ignores every event by default; ModuleState relays events only to modules whose state is set
     * and is neither CREATED nor STOPPED.
     */
    @Override
    public <T> void handleModuleEvent( ModuleEvent<T> event )
    {
    }

    @Override
    public void created()
            throws Throwable
    {
    }

    @Override
    public void parseArgs()
            throws Throwable
    {
    }

    @Override
    public void started()
            throws Throwable
    {
    }

    /**
     * Invoked by the RUNNING visit only while the state is STARTED; the state stays STARTED
     * afterwards.
     */
    @Override
    public void running()
    {
    }

    @Override
    public void stopped()
    {
    }

    /**
     * Invoked by the FAILED visit only from STARTING or STARTED, and the state is not changed by
     * that visit.
     */
    @Override
    public void failed()
    {
    }

}
