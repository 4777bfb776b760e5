package uk.org.synotra.kernel.web;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.synotra.ns.kernel.web.configuration.Configuration;

import uk.org.synotra.kernel.module.AbstractModule;
import uk.org.synotra.kernel.module.ModuleConfigurationException;
import uk.org.synotra.kernel.module.ModuleException;
import uk.org.synotra.logging.LogFactory;

/**
 * A module running a web server. It reads its configuration from the configuration directory's webserver.xml when
 * it is created, and takes its web factory through the module's life cycle: start builds the server, deploys the
 * web applications and adds the connectors, started starts the server and stop stops it.
 *
 * @param <F>  the web factory
 * @param <M>  the module itself
 * @param <C>  the server's connector
 * @param <W>  the deployer of the web applications
 * @param <CF> the connector factory
 */
public abstract class AbstractWebModule<F extends AbstractWebFactory<M, C>, M extends AbstractWebModule<F, M, C, W, CF>, C, W extends AbstractWarFactory<W, F, M, C>, CF extends StandardConnectorFactory<C>>
        extends AbstractModule
{

    private static final String CONFIG_FILE = "webserver.xml";
    private static final String WEB_WORK_DIRECTORY = "webapps";

    private Configuration config;

    public abstract F getFactory()
            throws ModuleException;

    public abstract W getDeployer()
            throws ModuleException;

    public abstract CF getConnectorFactory()
            throws ModuleException;

    /**
     * The configuration read when the module was created.
     */
    public final Configuration getConfig()
    {
        return config;
    }

    /**
     * The directory under the module's working directory that holds the working directories of the web
     * applications.
     */
    public final File getWebWorkDirectory()
    {
        return new File( getWorkDirectory(), WEB_WORK_DIRECTORY );
    }

    /**
     * The factory of the server's realm; by default the server keeps the realm it has.
     */
    public WebRealmFactory<W, F, CF, M, C> createWebRealmFactory()
    {
        return new DefaultWebRealmFactory<W, F, CF, M, C>();
    }

    @Override
    public void created()
            throws Throwable
    {
        File file = new File( getConfigDirectory(), CONFIG_FILE );
        try {
            config = (Configuration) JAXBContext.newInstance( Configuration.class ).createUnmarshaller()
                    .unmarshal( file );
        }
        catch( JAXBException ex ) {
            throw new ModuleConfigurationException( "Unable to read %s", ex, file );
        }
    }

    @Override
    public void start()
            throws Throwable
    {
        getFactory().start();
    }

    @Override
    public void started()
            throws Throwable
    {
        getFactory().started();
    }

    @Override
    public void stop()
    {
        try {
            getFactory().stop();
        }
        catch( ModuleException ex ) {
            LogFactory.getLog( getClass() ).error( "Unable to stop the web server", ex );
        }
    }

}
