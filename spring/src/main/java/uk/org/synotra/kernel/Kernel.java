package uk.org.synotra.kernel;

import java.io.File;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import javax.management.MBeanServer;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import uk.org.synotra.annotations.Unsafe;
import uk.org.synotra.kernel.module.EventType;
import uk.org.synotra.kernel.module.Module;
import uk.org.synotra.kernel.module.ModuleEvent;
import uk.org.synotra.kernel.module.ModuleState;
import uk.org.synotra.kernel.module.core.ModuleConfiguration;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;
import uk.org.synotra.logging.LogSupport;

/**
 * Base interface for our kernel. <br>
 * The kernel should provide the following beans by default:
 * <ul>
 * <li>applicationName, String - main name of the application</li>
 * </ul>
 */
public abstract class Kernel
        extends LogSupport
{

    /**
     * Reference to the currently active kernel
     */
    protected static Kernel instance = null;

    /*
     * Set by the Bootstrap, through reflection, before it calls bootstrap(). They are static because the kernel
     * itself only exists once the kernel module has created it.
     */
    private static Thread bootStrapThread;
    private static String applicationName;
    private static Date applicationStartDate;
    private static ClassLoader kernelClassLoader;
    private static ClassLoader applicationClassLoader;
    private static File homeDirectory;
    private static File configDirectory;
    private static List<String> arguments;
    private static String kernelVersion;
    private static Semaphore bootstrapSemaphore;

    /**
     * The module container, called by the Bootstrap. The modules that the application class loader's services
     * name are given their configuration and taken, in order of boot priority, through CREATED, PARSE_ARGS,
     * STARTING, STARTED and RUNNING; a failure makes them FAILED and is rethrown. When the JVM shuts down they go
     * through STOPPING and STOPPED in reverse order, and the Bootstrap is released.
     */
    static void bootstrap()
            throws Throwable
    {
        final BlockingDeque<ModuleEvent<?>> events = new LinkedBlockingDeque<>();
        List<ModuleConfiguration> list = new ArrayList<>();
        for( Module module : ServiceLoader.load( Module.class, applicationClassLoader ) ) {
            ModuleConfiguration mc = (ModuleConfiguration) module;
            mc.setHomeDirectory( homeDirectory );
            mc.setLibDirectory( new File( homeDirectory, "lib" ) );
            mc.setConfigDirectory( configDirectory );
            mc.setDataDirectory( new File( homeDirectory, "data" ) );
            mc.setWorkDirectory( new File( homeDirectory, "work" ) );
            mc.setApplicationName( applicationName );
            mc.setApplicationStartDate( applicationStartDate );
            mc.setArguments( arguments );
            mc.setClassLoader( applicationClassLoader );
            mc.setEventDeque( events );
            list.add( mc );
        }
        Collections.sort( list );
        final Deque<ModuleConfiguration> modules = new ArrayDeque<>( list );
        final Log log = LogFactory.getLog( Kernel.class );
        log.info( "Starting %s with the modules %s", applicationName, modules );

        // The relay and shutdown threads take the application's class loader from this one, as the start does.
        Thread.currentThread().setContextClassLoader( applicationClassLoader );
        Thread relay = new Thread( () -> {
            try {
                for( ;; ) {
                    ModuleState.handleModuleEvent( modules, events.take() );
                }
            }
            catch( InterruptedException ex ) {
                // The JVM is going down
            }
        }, "ModuleEventRelay" );
        relay.setDaemon( true );
        relay.start();

        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            try {
                log.info( "Stopping %s", applicationName );
                ModuleState.STOPPING.visitDescending( modules );
                ModuleState.STOPPED.visitDescending( modules );
                log.info( "Stopped %s", applicationName );
            }
            catch( Throwable t ) {
                // ModuleState has logged it
            }
            finally {
                bootstrapSemaphore.release();
            }
        }, "KernelShutdown" ) );

        try {
            ModuleState.CREATED.visit( modules );
            ModuleState.PARSE_ARGS.visit( modules );
            events.offer( ModuleEvent.create( EventType.STARTING, Kernel.class.getName() ) );
            ModuleState.STARTING.visit( modules );
            ModuleState.STARTED.visit( modules );
            events.offer( ModuleEvent.create( EventType.STARTED, Kernel.class.getName() ) );
            ModuleState.RUNNING.visit( modules );
            log.info( "Started %s", applicationName );
        }
        catch( Throwable t ) {
            events.offer( ModuleEvent.create( EventType.FAILED, Kernel.class.getName() ) );
            ModuleState.FAILED.visit( modules );
            throw t;
        }
    }

    /**
     * Returns the currently active kernel
     * <p>
     * @return
     */
    public static Kernel getInstance() {
        // Null until a SpringKernel is constructed. Each construction overwrites it, so this
        // returns the most recently built kernel.
        return instance;
    }

    /**
     * Returs the directory from which the kernel was loaded. [java.io.File]
     *
     * @return
     */
    public abstract File getHomeDirectory();

    /**
     * Returs the directory from which the kernel was loaded. [java.net.URL]
     *
     * @return
     */
    public abstract URL getHomeDirectoryURL();

    /**
     * Returs the Date when the kernel was started [java.util.Date]
     *
     * @return
     */
    public abstract Date getApplicationStartDate();

    /**
     * Backs autowireBeanProperties. In SpringKernel the context behind it only exists after
     * start() has run configureSpring().
     */
    protected abstract ConfigurableListableBeanFactory getBeanFactory();

    /**
     * A method that allows external objects that do not exist within the Spring lifecycle autowire their dependencies
     * without flooding them with the Spring API.
     * <p>
     * @param object
     */
    public final void autowireBeanProperties(Object object) {
        // Properties are matched to beans by property name. The final true turns on Spring's
        // dependency check, so an object reference that cannot be satisfied fails instead of being
        // left unset.
        getBeanFactory().autowireBeanProperties(object, Autowire.BY_NAME.value(), true);
    }

    /**
     * Returns a namd bean.
     * <p>
     * @param <T>       class
     * @param beanName
     * <p>
     * @return
     */
    public abstract <T> T getBean(String beanName);

    /** 
     * The name of the application
     * 
     * @return 
     */
    public abstract String getApplicationName();
    
    /**
     * The version of the base kernel
     * 
     * @return 
     */
    public abstract String getKernelVersion();

    /**
     * The command line arguments used to start the kernel
     *
     * @return
     */
    public abstract List<String> getArguments();

    /**
     * The mbean server
     *
     * @return MBeanServer
     */
    public abstract MBeanServer getMBeanServer();

    /**
     * Same as System.exit(n);
     * <p>
     * DEPRECATED: Avoid using, especially inside a services as it interfers with the shutdown process
     * for the kernel.
     *
     * @param status Exit status
     */
    @Deprecated
    @Unsafe
    public final void exit(int status) {
        // Ends the JVM at once and skips the kernel's own stop sequence, including the preShutdown
        // processor and singleton destruction.
        System.exit(status);
    }

    /**
     * DEPRECATED: Restarting is not supported, always throws UnsupportedOperationException
     */
    @Deprecated
    public final void restart() {
        // Always throws, whatever the kernel's state.
        throw new UnsupportedOperationException();
    }

    /**
     * DEPRECATED: True if we are to restart.
     *
     * @return
     */
    @Deprecated
    public final boolean isRestart() {
        // Constant, since restart() can never succeed.
        return false;
    }

    /**
     * DEPRECATED: Returns the exit status that the JVM shall exit with once it has shutdown
     *
     * @return
     */
    @Deprecated
    public final int getExitStatus() {
        // Constant, and unrelated to any status passed to exit(int).
        return 0;
    }

    /**
     * The configuration directory
     *
     * @return
     */
    public abstract File getConfigDirectory();

    /**
     * Locate the first configuration file from an array of configuration files
     *
     * @param filenames Filename to locate
     * <p>
     * @return null if no file located
     */
    public final File getConfigFile(String... filenames) {
        // Every name is resolved against this single directory, never against the working
        // directory.
        File dir = getConfigDirectory();
        
        // Names are tried in the order given and the first match wins. An empty argument list
        // returns null.
        for (String filename : filenames) {
            File file = new File(dir, filename);
            // Directories, missing files and unreadable files are all skipped rather than
            // returned.
            if( file.exists() && file.isFile() && file.canRead() )
                return file;
        }
        
        return null;
    }

    /**
     * The data directory
     *
     * @return
     */
    public abstract File getDataDirectory();

}
