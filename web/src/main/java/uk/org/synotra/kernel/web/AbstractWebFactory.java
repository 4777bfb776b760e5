package uk.org.synotra.kernel.web;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.logging.LogSupport;

/**
 * Builds and runs the web server of a web module.
 *
 * @param <M> the web module
 * @param <C> the server's connector
 */
public abstract class AbstractWebFactory<M extends AbstractWebModule<?, M, C, ?, ?>, C>
        extends LogSupport
{

    private final M module;

    public AbstractWebFactory( final M module )
    {
        this.module = module;
    }

    public final M getModule()
    {
        return module;
    }

    /**
     * Creates the server, deploys the web applications into it, then gives it its connectors. The server itself is
     * started by {@link #started()}.
     */
    public void start()
            throws Throwable
    {
        createServer();
        deployWebApplications();
        configureConnectors();
    }

    /**
     * Deploys the web applications through the module's deployer.
     */
    protected void deployWebApplications()
            throws ModuleException
    {
        getModule().getDeployer().deployWebApplications();
    }

    protected abstract void createServer()
            throws ModuleException;

    protected abstract void configureConnectors()
            throws ModuleException;

    public abstract void started()
            throws Throwable;

    public abstract void stop();

}
