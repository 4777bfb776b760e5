package uk.org.synotra.kernel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;

/**
 * Bootstrap is a singleton responsible for using classloaders to architect a beginning for newly created SYNOTRA MicroKernel applications and restarted
 * applications.
 * <p>
 * An application will normally invoke Bootstrap in the following way:
 *  <pre>
    <code>
    // Create the Bootstrap, then add mandatory arguments, if any
    Bootstrap bs = Bootstrap.getInstance();
    bs.addArgument("arg1");
    bs.addArgument("arg2");

    // Then loop until we get clean exit
    for (;;)
    {
        bs.bootstrap();
        if (!bs.isRestart())
            break;
    }
    </code>
    </pre>
 */
public class Bootstrap
{

    // the singleton Bootstrap instance
    private static final Bootstrap instance = new Bootstrap();

    // list of command-line arguments
    private List<String> arguments = new ArrayList<String>();

    // name of this application
    private String applicationName;

    private Thread bootStrapThread;

    // directories
    private File libDir;
    private File appDir;
    private File homeDir;
    private File etcDir;

    private ClassLoader kernelLoader;
    private ClassLoader appLoader;

    private Class<?> kernelClass;
    private Object kernel;

    // Semaphore used to stop the kernel before returning to the application using it
    private Semaphore semaphore;

    /**
     * Retrieve Bootstrap's singleton
     *
     * @return the Bootstrap instance
     */
    public static Bootstrap getInstance()
    {
        return instance;
    }

    private Bootstrap()
    {
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Set the application name for use with the MicroKernel.
     */
    public void setApplicationName( String applicationName )
    {
        // On Windows only the part after the last backslash is kept, so "C:\apps\demo" becomes
        // "demo". Elsewhere the value is stored as given. This must be called before bootstrap(),
        // which uses the name as the application lib directory.
        this.applicationName = applicationName;

        // Only applies when running under Windows
        if( File.separatorChar == '\\' )
        {
            // If the applicationName contains a File.separatorChar then assume its the full path of the file
            // so we need to extract just the name of the file

            // we have the last index of File.separatorChar
            int i = applicationName.lastIndexOf( '\\' );
            if( i > -1 )
            {
                // So set applicationName to the fileName part
                this.applicationName = applicationName.substring( i + 1 );
            }
        }
    }

    /**
     * Standard recipe to locate the Jar holding a class.
     *
     * @param clazz Class to use
     *
     * @return URL of the jar
     *
     * @throws MalformedURLException if we were unable to build a URL to the Jar
     */
    private URL getJarURL( Class<?> clazz )
        throws MalformedURLException
    {
        // The class file is looked up relative to its own package, so the simple name is enough.
        // Inside a jar the URL looks like
        // jar:file:/opt/app/bin/demo!/uk/org/synotra/kernel/Bootstrap.class. Cutting at '!' and
        // dropping "jar:" leaves file:/opt/app/bin/demo.
        URL classURL = clazz.getResource( clazz.getSimpleName() + ".class" );

        // Null when the class file cannot be found as a resource. Callers must handle it.
        if( classURL == null )
            return null;

        String path = classURL.toString();

        // A class loaded from a directory has no '!' in its URL, so the URL of the .class file
        // itself is kept.
        int i = path.indexOf( '!' );
        if( i > -1 )
            path = path.substring( 0, i );

        if( path.startsWith( "jar:" ) )
            path = path.substring( 4 );

        return new URL( path );
    }

    /**
     * Standard recipe to determine the actual name of the Jar file that a class is running from
     *
     * @param clazz Class to use
     *
     * @return File instance of the Jar. This may be null if the class resource could not be found
     *
     */
    private File getJarFile( Class<?> clazz )
    {
        try
        {
            URL jarURL = getJarURL( clazz );
            if( jarURL == null )
                return null;
            else
                return new File( jarURL.toURI() ).getAbsoluteFile();
        }
        catch( MalformedURLException | URISyntaxException ex )
        {
            // Failures are only printed and reported as null, like a missing resource.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The kernel is bootstrapped in order to setup the necessary classloaders for the kernel core and the application.
     */
    public void bootstrap()
    {
        try
        {
            // Note: startTime is the same as the application stamp
            long startTime = System.currentTimeMillis();

            Date applicationStartDate = new Date( startTime );

            // Ensure this method is only called from the bootStrapThread
            // If its null or the current thread then we are in the bootStrapThread
            // Else its something else and we throw a security exception
            if( bootStrapThread == null )
                bootStrapThread = Thread.currentThread();
            else if( bootStrapThread != Thread.currentThread() )
                throw new SecurityException( "Only the BootStrap Thread may call this method" );

            // Find the base application directories
            homeDir = getJarFile( getClass() ).getParentFile().getParentFile();
            // The bootstrap jar is appended to the scripts in <home>/bin, so two parents up from
            // that file is the install home. From there: lib holds the kernel jars,
            // lib/<applicationName> the application jars, etc the configuration.
            libDir = new File( homeDir, "lib" );
            appDir = new File( libDir, applicationName );
            etcDir = new File( homeDir, "etc" );

            // Close the classloaders of a previous bootstrap
            if( appLoader != null )
            {
                ((URLClassLoader)appLoader).close();
                ((URLClassLoader)kernelLoader).close();
            }

            // Construct classloaders
            kernelLoader = createClassLoader( libDir, null ); // Kernel needs no parent as it must find all classes from the kernel lib dir
            // The application loader delegates to the kernel loader, so application code sees
            // kernel classes but not the other way round.
            appLoader = createClassLoader( appDir, kernelLoader );

            // Register the class loaders with terracotta if present
            boolean terracottaPresent = TerracottaSupport.terracottaPresent();
            // Both loaders are registered before any class is loaded through them. Terracotta
            // names them "kernel" and the application name.
            if( terracottaPresent )
            {
                TerracottaSupport.initClassLoader( kernelLoader, "kernel" );
                TerracottaSupport.initClassLoader( appLoader, applicationName );
            }

            // Now load the Kernel class and call getInstance
            kernelClass = kernelLoader.loadClass( "uk.org.synotra.kernel.Kernel" );
            // Kernel is loaded through the new kernel loader, so Class casts and direct calls
            // across loaders are impossible and everything below goes through reflection.
            // getInstance is static, hence the null target.
            kernel = kernelClass.getMethod( "getInstance" ).invoke( null );

            // inject fields required by the kernel to allow the bootstrapping
            inject( "bootStrapThread", bootStrapThread );
            inject( "applicationName", applicationName );
            inject( "applicationStartDate", applicationStartDate );
            inject( "kernelClassLoader", kernelLoader );
            inject( "applicationClassLoader", appLoader );
            inject( "homeDirectory", homeDir );
            inject( "configDirectory", etcDir );
            // This is a read-only view, so the kernel cannot alter the arguments.
            inject( "arguments", Collections.unmodifiableList( arguments ) );

            // bootstrap.properties is written into the bootstrap jar at build time together with
            // this class.
            Properties props = getProperties();
            inject( "kernelVersion", props.getProperty( "kernel.version" ) );

            // Set the appLoader in GlobalThreadPool
            Class<?> globalThreadPool = kernelLoader.loadClass( "uk.org.synotra.util.thread.GlobalThreadPool" );
            Method setContextClassLoader = globalThreadPool.getMethod( "setContextClassLoader", ClassLoader.class );
            setContextClassLoader.invoke( null, appLoader );

            // Semaphore used to stop the kernel before we return to the application
            semaphore = new Semaphore( 0 );
            inject( "bootstrapSemaphore", semaphore );

            // Finally start the kernel
            Method bootstrap = kernelClass.getDeclaredMethod( "bootstrap" );
            // Kernel.bootstrap is not public, so it is fetched as a declared method and made
            // accessible.
            bootstrap.setAccessible( true );
            bootstrap.invoke( kernel );

            // Wait until the kernel releases the semaphore
            semaphore.acquire();
        }
        catch( Throwable e )
        {
            // Reflective calls wrap the kernel's own exception in InvocationTargetException.
            // Unwrap it so the real cause is printed.
            Throwable t = e;
            if( t instanceof InvocationTargetException )
                t = t.getCause();

            for( Throwable t1 = t; t1 != null; t1 = t1.getCause() )
            {
                // Modify the stacktrace's to exclude reflection to make it easier to work out whats going on
                List<StackTraceElement> ste = new ArrayList<StackTraceElement>( Arrays.asList( t1.getStackTrace() ) );
                Iterator<StackTraceElement> i = ste.iterator();
                while( i.hasNext() )
                {
                    StackTraceElement s = i.next();
                    if( s.getClassName().contains( "reflect" ) )
                    {
                        // Ignore if we cant remove it
                        try
                        {
                            i.remove();
                        }
                        catch( UnsupportedOperationException uoe )
                        {
                        }
                    }
                }
                t1.setStackTrace( ste.toArray( new StackTraceElement[ste.size()] ) );
            }

            t.printStackTrace();

            // force a system exit as the kernel didn't cleanly exit.
            System.exit( 1 );
        }
    }

    private Properties getProperties()
        throws IOException
    {
        // This resource is resolved relative to the uk/org/synotra/kernel package.
        InputStream is = getClass().getResourceAsStream( "bootstrap.properties" );
        try
        {
            Properties props = new Properties();
            props.load( is );
            return props;
        }
        finally
        {
            is.close();
        }
    }

    private ClassLoader createClassLoader( File dir, ClassLoader parent )
        throws MalformedURLException
    {
        // All jar files within this directory
        File[] files = dir.listFiles( new FileFilter()
        {

            @Override
            public boolean accept( File file )
            {
                String name = file.getName();
                return file.isFile() && name.endsWith( ".jar" );
            }
        } );

        URL[] urls = new URL[files.length];
        for( int i = 0; i < files.length; i++ )
        {
            urls[i] = files[i].toURI().toURL();
        }

        if( parent == null )
            return new URLClassLoader( urls );
        else
            return new URLClassLoader( urls, parent );
    }

    /**
     * Only fields declared on Kernel itself are visible, not inherited ones. Any failure is
     * rethrown with the field name in the message.
     */
    private void inject( String field, Object value )
    {
        try
        {
            Field declaredField = kernelClass.getDeclaredField( field );
            declaredField.setAccessible( true );
            declaredField.set( kernel, value );
        }
        catch( Exception ex )
        {
            throw new RuntimeException( "Failed to inject " + field, ex );
        }
    }

    public void addArgument( String arg )
    {
        arguments.add( arg );
    }

    /**
     * Starts the application named by the first argument, with the other arguments, as the class documentation
     * shows.
     */
    public static void main( String[] args )
    {
        Bootstrap bs = getInstance();
        bs.setApplicationName( args[0] );
        for( int i = 1; i < args.length; i++ )
            bs.addArgument( args[i] );

        // Then loop until we get clean exit
        for( ;; )
        {
            bs.bootstrap();
            if( !bs.isRestart() )
                break;
        }
    }

    /**
     * Checks with the kernel as to whether or not the kernel needs to restart or not.
     *
     * @return true if the kernel needs to be restarted, false otherwise
     */
    public boolean isRestart()
    {
        // There is no kernel before the first bootstrap, so there is nothing to restart.
        if( kernel == null )
            return false;
        else
            try
            {
                // Called reflectively because Kernel lives in another class loader. Any failure,
                // including a null result that fails unboxing, counts as no restart.
                return (Boolean)kernel.getClass().getMethod( "isRestart" ).invoke( kernel );
            }
            catch( Exception ex )
            {
                return false;
            }
    }

}
