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
 * A Bootstrap vehicle, used to fire up the kernel.
 */
public class Bootstrap
{

    /**
     * Name of the application started by this kernel.
     * <p/>
     * The name is important for the kernel as it uses it to find the correct lib folder to
     * retrieve all the necessary jars on the classpath
     */
    private String applicationName;
    /**
     * The thread that called {@link #bootstrap()}; once set, any further call to bootstrap is
     * rejected.
     */
    private Thread bootStrapThread;
    /**
     * The kernel libraries
     */
    private File libDir;
    /**
     * The application libraries
     */
    private File appDir;
    /**
     * The home folder
     */
    private File homeDir;
    /**
     * The configuration folder
     */
    private File etcDir;
    /**
     * list of arguments from the command line
     */
    private List<String> arguments = new ArrayList<String>();
    private ClassLoader kernelLoader;
    private ClassLoader appLoader;
    private Class<?> kernelClass;
    private Object kernel;
    private Semaphore semaphore;

    /**
     * Create an instance of this class
     *
     * @return instance
     */
    public static Bootstrap getInstance()
    {
        return new Bootstrap();
    }

    private
    void Bootstrap()
    {
    }

    public
    String getApplicationName()
    {
        return applicationName;
    }

    public
    void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;

        // On Windows only the part after the last backslash is kept, so "C:\apps\myapp" becomes
        // "myapp"; that name is then used as the folder under lib.
        if (File.separatorChar == '\\') {
            int i = applicationName.lastIndexOf('\\');
            if (i > -1)
                this.applicationName = applicationName.substring(i + 1);
        }
    }

    /**
     * Return the URL for the jar containing the requested class
     *
     * @param clazz The java class
     *
     * @return Null if the class resource can't be found, otherwise the URL
     *
     * @throws java.net.MalformedURLException returned by URL constructor - unlikely
     */
    private
    URL getJarURL(Class<?> clazz)
            throws MalformedURLException
    {
        // For a class inside a jar this gives
        // "jar:file:/home/bin/app!/uk/org/synotra/kernel/Bootstrap.class"; outside a jar it is a
        // plain file URL to the class file.
        URL classURL = clazz.getResource(clazz.getSimpleName() + ".class");
        if (classURL == null)
            return null;
        String path = classURL.toString();
        // Cutting at '!' and then dropping "jar:" turns the example into "file:/home/bin/app". A
        // URL with no '!' passes through unchanged.
        int i = path.indexOf('!');
        if (i > -1)
            path = path.substring(0, i);
        if (path.startsWith("jar:"))
            path = path.substring(4);
        return new URL(path);
    }

    /**
     * Return the jar file for the requested class. If the class resource can't be found then null
     * is returned.
     *
     * @param clazz Java class to get the parent jar.
     *
     * @return Null or a valid File object containing the file requested
     */
    private
    File getJarFile(Class<?> clazz)
    {
        try {
            URL jarURL = getJarURL(clazz);
            if (jarURL == null)
                return null;
            // The URL's path, decoded, is the file name, so the example gives /home/bin/app.
            return new File(jarURL.toURI()).getAbsoluteFile();
        } catch (MalformedURLException | URISyntaxException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The main procedure - called by some external Thread designed to startup this particular
     * microkernel
     */
    public
    void bootstrap()
    {
        try {
            // Grab application start time early
            final long startTime = System.currentTimeMillis();
            final Date applicationStartDate = new Date(startTime);

            // And prevent this from being called again
            if (bootStrapThread != null)
                throw new SecurityException("Only the BootStrap Thread may call this method");
            // Recorded before any other work, so a second call is rejected even while the first is
            // still blocked on the semaphore.
            bootStrapThread = Thread.currentThread();

            // Work out key important paths
            homeDir = getJarFile(getClass()).getParentFile().getParentFile();
            libDir = new File(homeDir, "lib");
            // Must match the lib/[application] folder that AppBuilder fills.
            appDir = new File(libDir, applicationName);
            etcDir = new File(homeDir, "etc");

            // Now the classloaders
            kernelLoader = createClassLoader(libDir, null);
            // Application classes see kernel classes through parent-first delegation. Kernel
            // classes cannot see application jars.
            appLoader = createClassLoader(appDir, kernelLoader);

            // First create an instance of Kernel
            kernelClass = kernelLoader.loadClass("uk.org.synotra.kernel.Kernel");
            kernel = kernelClass.getMethod("getInstance").invoke(null);

            // Inject important instances, all of which the kernel may need later during boostrapping
            inject("bootStrapThread", bootStrapThread);
            inject("applicationName", applicationName);
            inject("applicationStartDate", applicationStartDate);
            inject("kernelClassLoader", kernelLoader);
            inject("applicationClassLoader", appLoader);
            inject("homeDirectory", homeDir);
            inject("configDirectory", etcDir);
            // This is a read-only view, so arguments added after this point still show through it.
            inject("arguments", Collections.unmodifiableList(arguments));

            // Inject the kernel version recorded in bootstrap.properties
            Properties props = getProperties();
            // A missing key injects null.
            inject("kernelVersion", props.getProperty("kernel.version"));

            // Now set the context ClassLoader for any threads created by GlobalThreadPool
            Class<?> globalThreadPool = kernelLoader.loadClass("uk.org.synotra.util.thread.GlobalThreadPool");
            Method setContextClassLoader = globalThreadPool.getMethod("setContextClassLoader", ClassLoader.class);
            // Set before Kernel.bootstrap runs, so threads the kernel starts during startup
            // already get the application loader.
            setContextClassLoader.invoke(null, appLoader);

            // Now activate the Kernel.bootstrap method to start up the actual kernel
            semaphore = new Semaphore(0);
            // Injected before the invoke so the kernel can hold it. bootstrap() returns only once
            // a permit is released, because the semaphore starts with zero permits.
            inject("bootstrapSemaphore", semaphore);
            Method bootstrap = kernelClass.getDeclaredMethod("bootstrap");
            // No issue about security here
            bootstrap.setAccessible(true);
            bootstrap.invoke(kernel);

            // Wait for signal from kernel to terminate
            semaphore.acquire();
        } catch (Throwable e) {
            // Any failure, including linkage errors from the class loaders, ends the process with
            // status 1. Only the outermost InvocationTargetException is unwrapped.
            Throwable t = e;
            // Test for InvocationTargetException and extract the root cause from it
            if (t instanceof InvocationTargetException)
                t = t.getCause();

            // Strip reflection frames from every throwable in the cause chain
            for (Throwable t1 = t; t1 != null; t1 = t1.getCause()) {
                // Arrays.asList is fixed-size, so it is copied into an ArrayList before the
                // iterator removes from it.
                List<StackTraceElement> ste = new ArrayList<StackTraceElement>(Arrays.asList(t1.getStackTrace()));
                Iterator<StackTraceElement> it = ste.iterator();
                while (it.hasNext()) {
                    StackTraceElement s = it.next();
                    // This drops every frame whose class name contains "reflect" anywhere, not
                    // only java.lang.reflect frames.
                    if (s.getClassName().contains("reflect"))
                        it.remove();
                }
                t1.setStackTrace(ste.toArray(new StackTraceElement[ste.size()]));
            }

            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Load the bootstrap.properties resource next to this class
     *
     * @return Properties
     *
     * @throws java.io.IOException if unable to load the properties file
     */
    private
    Properties getProperties()
            throws IOException
    {
        InputStream is = getClass().getResourceAsStream("bootstrap.properties");
        try {
            Properties props = new Properties();
            props.load(is);
            return props;
        } finally {
            // The stream is closed whether or not load succeeds.
            is.close();
        }
    }

    /**
     * Return a new {@link ClassLoader} containing all the jar files under a particular folder.
     *
     * @param dir    Folder of jars
     * @param parent Parent {@link ClassLoader}
     *
     * @return A valid {@link ClassLoader}
     *
     * @throws java.net.MalformedURLException If it can't convert a file to a URL
     */
    private
    ClassLoader createClassLoader(File dir, ClassLoader parent)
            throws MalformedURLException
    {
        // If dir does not exist, listFiles returns null and the next line throws. A missing lib or
        // application folder therefore ends startup.
        File files[] = dir.listFiles(new FileFilter()
        {
            @Override
            public
            boolean accept(File file)
            {
                String name = file.getName();
                // Only regular files ending in ".jar" in this one folder are used, matched
                // case-sensitively. Subfolders are not searched.
                return file.isFile() && name.endsWith(".jar");
            }
        });

        URL urls[] = new URL[files.length];
        for (int i = 0; i < files.length; i++)
            urls[i] = files[i].toURI().toURL();

        if (parent == null)
            return new URLClassLoader(urls);
        else
            return new URLClassLoader(urls, parent);
    }

    /**
     * Inject a field into Kernel
     *
     * @param field Field name
     * @param value Value to inject
     */
    private
    void inject(String field, Object value)
    {
        try {
            Field f = kernelClass.getDeclaredField(field);
            // No issue about security here
            f.setAccessible(true);
            f.set(kernel, value);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to inject " + field, ex);
        }
    }

    public
    void addArgument(String arg)
    {
        arguments.add(arg);
    }

}
