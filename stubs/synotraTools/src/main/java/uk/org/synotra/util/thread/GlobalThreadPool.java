/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.thread;

/**
 * The application's shared threads; the bootstrap gives it the class loader they run with.
 */
public final class GlobalThreadPool
{

    private static volatile ClassLoader contextClassLoader;

    private GlobalThreadPool()
    {
    }

    public static void setContextClassLoader( final ClassLoader loader )
    {
        contextClassLoader = loader;
    }

}
