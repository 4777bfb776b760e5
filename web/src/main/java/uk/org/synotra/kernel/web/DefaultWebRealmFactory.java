package uk.org.synotra.kernel.web;

import org.synotra.ns.kernel.web.configuration.Configuration;

import uk.org.synotra.kernel.module.ModuleException;

/**
 * Gives the server its default realm; a server with a realm of its own overrides {@link #createDefaultRealm}.
 */
public class DefaultWebRealmFactory<W extends AbstractWarFactory<W, F, M, C>, F extends AbstractWebFactory<M, C>, CF extends StandardConnectorFactory<C>, M extends AbstractWebModule<F, M, C, W, CF>, C>
        implements WebRealmFactory<W, F, CF, M, C>
{

    @Override
    public void createRealm( Configuration config, M module )
            throws ModuleException
    {
        createDefaultRealm( config, module );
    }

    /**
     * By default the server keeps the realm it has.
     */
    public void createDefaultRealm( Configuration configuration, M module )
            throws ModuleException
    {
    }

}
