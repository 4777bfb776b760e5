package uk.org.synotra.kernel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class contains all the Terracotta specific methods. It is used so that the kernel can work outside of Terracotta.
 * <p>
 * This is a utility class containing static methods.
 */
public class TerracottaSupport
{

    /**
     * Loader names are this prefix plus the given name, e.g. "SynotraMicroKernel.kernel".
     */
    private static final String MICROKERNEL_NAMESPACE = "SynotraMicroKernel.";
    private static final String CLASSPROCESSORHELPER = "com.tc.object.bytecode.hook.impl.ClassProcessorHelper";
    private static final String NAMEDCLASSLOADER = "com.tc.object.loaders.NamedClassLoader";
    private static final String REGISTERGLOBALLOADER = "registerGlobalLoader";
    private static final String SETCLASSLOADERNAME = "__tc_setClassLoaderName";

    private TerracottaSupport()
    {
    }

    /**
     * These are filled by terracottaPresent(). initClassLoader uses registerGlobalLoader, so it
     * may only be called after terracottaPresent() has returned true.
     */
    private static Class<?> classProcessorHelper;
    private static Class<?> namedClassLoader;
    private static Method registerGlobalLoader;

    /**
     * This determines if Terracotta is present.
     * <p>
     * The Terracotta classes are looked up at runtime, so if they cannot be loaded Terracotta is not present.
     * <p>
     * @return true if terracotta is present.
     */
    public static boolean terracottaPresent()
    {
        try
        {
            // Looked up through this class's own loader, i.e. the classpath the bootstrap runs
            // from.
            classProcessorHelper = Class.forName( CLASSPROCESSORHELPER );

            namedClassLoader = Class.forName( NAMEDCLASSLOADER );
            registerGlobalLoader = classProcessorHelper.getMethod( REGISTERGLOBALLOADER, namedClassLoader );
            return true;
        }
        catch( Exception ex )
        {
            // Any failure means Terracotta is treated as absent, even if some of the fields above
            // were already set.
            return false;
        }
    }

    /**
     * Called by the Bootstrap to initialize a classloader for Terracotta
     * <p>
     * @param cl   ClassLoader that will be initialized
     * @param name A name
     *
     * @throws NoSuchMethodException     These should only be thrown if anything changes within Terracotta
     * @throws IllegalAccessException    These should only be thrown if anything changes within Terracotta
     * @throws InvocationTargetException These should only be thrown if anything changes within Terracotta
     */
    public static void initClassLoader( ClassLoader cl, String name )
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        // The Terracotta class loader name
        String loaderName = new StringBuilder( MICROKERNEL_NAMESPACE ).append( name ).toString();

        // Set the loaders name
        Class<?> clClass = cl.getClass();
        // The method is looked up on the loader's runtime class, which must expose a public method
        // of this name taking a String. Otherwise NoSuchMethodException is thrown.
        Method setClassLoaderName = clClass.getMethod( SETCLASSLOADERNAME, String.class );
        setClassLoaderName.invoke( cl, loaderName );

        // Register the classloader
        registerGlobalLoader.invoke( null, cl );
    }

}
