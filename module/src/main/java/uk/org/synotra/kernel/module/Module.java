package uk.org.synotra.kernel.module;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * A module within an application.
 */
public interface Module
{

    /**
     * Returns this module's {@link ModuleState}.
     * <p>
     * @return module's state
     */
    ModuleState getModuleState();

    /**
     * Used by the kernel to relay any {@link ModuleEvent}s.
     * <p>
     * An implementation only handles the events it's interested in and ignores anything else.
     * The event carries the name of the module that sent it.
     */
    <T> void handleModuleEvent( final ModuleEvent<T> event );

    /**
     * Gets the ClassLoader used by this module
     *
     * @return ClassLoader
     */
    ClassLoader getClassLoader();

    /**
     * Returns the module's home directory.
     * <p>
     * @return Home directory of this module.
     */
    File getHomeDirectory();

    /**
     * Returns the module's library directory.
     * <p>
     * @return Module Library directory
     */
    File getLibDirectory();

    /**
     * Returns the module's configuration directory.
     * <p>
     * @return Configuration directory of this module.
     */
    File getConfigDirectory();

    /**
     * Returns the module's data directory.
     * <p>
     * @return Data directory of this module.
     */
    File getDataDirectory();

    /**
     * Returns the working directory for this module.
     * <p>
     * @return The module's working directory
     */
    File getWorkDirectory();

    /**
     * Returns the start date of this application.
     * <p>
     * This is when this application has been started.
     * <p>
     * @return Application start date
     */
    Date getApplicationStartDate();

    /**
     * Returns the name of this application.
     * <p>
     * @return Application name
     */
    String getApplicationName();

    /**
     * Returns the list of arguments to this application.
     * <p>
     * @return a List of arguments
     */
    List<String> getArguments();

    /**
     * Returns the ResourceResolver used by this module.
     * <p>
     * @return ResourceResolver
     */
    ResourceResolver getResourceResolver();
}
