/*
 * Gives every InitialContext built through this factory the same static root MemoryContext and
 * ignores the environment passed in, so all such contexts share one tree of bindings.
 */
package uk.org.synotra.kernel.naming;

import java.util.Hashtable;

import javax.annotation.concurrent.ThreadSafe;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Single instance MemoryContextFactory
 */
@ThreadSafe
public final class MemoryContextFactory
        implements InitialContextFactory
{

    private static final MemoryContext root = new MemoryContext ();

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException
    {
        return root;
    }

}
