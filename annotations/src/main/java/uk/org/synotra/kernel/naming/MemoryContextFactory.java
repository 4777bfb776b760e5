package uk.org.synotra.kernel.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * This is a InitialContextFactory which implements a basic in-memory Context
 * <p>
 * Any newly created context should be bound to the same root context from the root
 */
public final class MemoryContextFactory
        implements InitialContextFactory {

    /**
     * One root per loaded class. Every getInitialContext call returns this same context and
     * ignores the environment, so all callers share its bindings.
     */
    private static final MemoryContext root = new MemoryContext();

    @Override
    public Context getInitialContext( final Hashtable environment )
            throws NamingException {
        return root;
    }

}
