package uk.org.synotra.kernel.module.core;

/**
 * The Module life cycle managed by a {@link uk.org.synotra.kernel.module.ModuleState}.
 */
public interface ModuleLifeCycle
{

    /**
     * A Module has been Created.
     * <p>
     * @throws java.lang.Throwable
     */
    void created()
            throws Throwable;

    /**
     * The module has been created, now to parse any arguments for which
     * this module has been started with.
     * <p>
     * @throws java.lang.Throwable
     */
    void parseArgs()
            throws Throwable;

    /**
     * Start this module.
     * <p>
     * This is called after parseArgs().
     *
     * @throws Throwable
     */
    void start()
            throws Throwable;

    /**
     * The module has started.
     * <p>
     * @throws java.lang.Throwable
     */
    void started()
            throws Throwable;

    /**
     * Called while the module is in the started state.
     */
    void running();

    /**
     * Stop this module.
     */
    void stop();

    /**
     * The module has stopped.
     */
    void stopped();

    /**
     * A failure has occurred during current state.
     * <p>
     * This is where you can clean up.
     */
    void failed();

}
