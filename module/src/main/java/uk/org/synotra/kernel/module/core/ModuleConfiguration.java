package uk.org.synotra.kernel.module.core;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import uk.org.synotra.kernel.module.Module;
import uk.org.synotra.kernel.module.ModuleEvent;
import uk.org.synotra.kernel.module.ModuleState;
import uk.org.synotra.kernel.module.ResourceResolver;

/**
 * A Module that is managed by Application Container code.
 */
public interface ModuleConfiguration
        extends Comparable<ModuleConfiguration>,
                Module,
                ModuleLifeCycle
{

    /**
     * All Modules must have a priority of which to start in.
     *
     * That is, any module with a lower number sorts before those with higher numbers.
     * @return Priority of module
     */
    int getBootPriority();

    /**
     * Called by the Kernel to set the state of the module.
     * <p>
     * @param state new module state
     */
    void setModuleState( ModuleState state );

    /**
     * Sets the event queue used by this application.
     * <p>
     * @param eventDeque The ModuleEvent queue used by this application.
     */
    void setEventDeque( final BlockingDeque<ModuleEvent<?>> eventDeque );

    /**
     * Sets the ClassLoader used by this module
     *
     * @param ldr ClassLoader
     */
    void setClassLoader( final ClassLoader ldr );

    /**
     * Sets the module's home directory.
     *
     * @param directory Module's home directory
     */
    void setHomeDirectory( final File directory );

    /**
     * Sets the module's library directory.
     *
     * @param directory Module's library directory
     */
    void setLibDirectory( final File directory );

    /**
     * Sets the module's configuration directory.
     *
     * @param directory Module's configuration directory
     */
    void setConfigDirectory( final File directory );

    /**
     * Sets the module's data directory.
     *
     * @param directory Module's data directory
     */
    void setDataDirectory( final File directory );

    /**
     * Set the working directory for this application.
     * <p>
     * @param workDirectory Working directory
     */
    void setWorkDirectory( final File workDirectory );

    /**
     * Set the start date of the application.
     * <p>
     * This is referenced by {@link #getApplicationStartDate() }.
     * <p>
     * @param applicationStartDate Application start date
     */
    void setApplicationStartDate( final Date applicationStartDate );

    /**
     * Sets the name returned by getApplicationName(). DeploymentScanner(Module, ...) uses this
     * name as the sub-directory of the library directory that holds the application's own group
     * directories, alongside the shared common directory.
     */
    void setApplicationName( String applicationName );

    /**
     * Set the list of arguments passed to the application.
     * <p>
     * @param arguments args
     */
    void setArguments( List<String> arguments );

    /**
     * Called by the Kernel to set the ResourceResolver for this module.
     * <p>
     * @param resolver
     */
    void setResourceResolver( ResourceResolver resolver );

}
