package uk.org.synotra.kernel.web;

import java.io.File;
import java.io.IOException;

import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.kernel.module.core.DeploymentScanner;
import uk.org.synotra.logging.LogSupport;
import uk.org.synotra.util.io.FileUtils;

/**
 * Deploys the web application archives (WARs) found in the group directories of lib/common and
 * lib/&lt;application&gt;.
 *
 * @param <W> the deployer itself
 * @param <F> the web factory
 * @param <M> the web module
 * @param <C> the server's connector
 */
public abstract class AbstractWarFactory<W extends AbstractWarFactory<W, F, M, C>, F extends AbstractWebFactory<M, C>, M extends AbstractWebModule<F, M, C, W, ?>, C>
        extends LogSupport
{

    private static final String WAR = ".war";

    private final M module;

    public AbstractWarFactory( final M module )
    {
        this.module = module;
    }

    public final M getModule()
    {
        return module;
    }

    /**
     * Deploys every WAR, each with its own working directory, named after the WAR, under the module's web work
     * directory.
     */
    public void deployWebApplications()
            throws ModuleException
    {
        for( File war : new DeploymentScanner( module, WAR ).scanFiles() ) {
            File webapp = new File( module.getWebWorkDirectory(), war.getName() );
            try {
                FileUtils.mkdirs( webapp, getLog() );
            }
            catch( IOException ex ) {
                throw new ModuleException( "Unable to create %s", ex, webapp );
            }
            deployWebApplication( war, webapp );
        }
    }

    /**
     * Deploys one web application.
     *
     * @param war    the archive
     * @param webapp its working directory
     */
    protected abstract void deployWebApplication( File war, File webapp )
            throws ModuleException;

}
