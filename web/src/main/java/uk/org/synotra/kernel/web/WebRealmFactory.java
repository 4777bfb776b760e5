package uk.org.synotra.kernel.web;

import org.synotra.ns.kernel.web.configuration.Configuration;

import uk.org.synotra.kernel.module.ModuleException;

/**
 * Sets up the realm of a web module's server.
 *
 * @param <W>  the deployer
 * @param <F>  the web factory
 * @param <CF> the connector factory
 * @param <M>  the web module
 * @param <C>  the server's connector
 */
public interface WebRealmFactory<W extends AbstractWarFactory<W, F, M, C>, F extends AbstractWebFactory<M, C>, CF extends StandardConnectorFactory<C>, M extends AbstractWebModule<F, M, C, W, CF>, C>
{

    /**
     * Gives the module's server its realm, from the configuration.
     */
    void createRealm( Configuration config, M module )
            throws ModuleException;

}
