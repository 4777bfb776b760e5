/*
 * Runs the application's Spring context for the kernel module. created() fixes the home URL and
 * reads the kernel version. start() then creates a GenericApplicationContext, loads XML
 * definitions from the config directory, registers two annotation post-processors, adds each
 * distinct META-INF/services Kernel.xml found on the class path and refreshes the context.
 * started() and stop() invoke the kernel/processor/postInit and kernel/processor/preShutdown
 * beans. The steps share the context and reader fields, so they must run in that order, and the
 * directory, name and argument getters read through to the owning module.
 */
package uk.org.synotra.kernel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.concurrent.ThreadSafe;
import javax.management.MBeanServer;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

import uk.org.synotra.annotations.PrivateAPI;
import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.FactoryMethod;
import uk.org.synotra.util.reflect.Invoke;

@PrivateAPI
@Bean( name = "kernel", lazyInit = false )
@ThreadSafe
public class SpringKernel
        extends Kernel
{

    /**
     * The module that controls this kernel
     */
    private KernelFactory module;
    private URL homeDirectoryURL;
    /**
     * The GenericApplicationContext that drives Spring
     */
    protected GenericApplicationContext applicationContext;
    /**
     * The BeanDefinitionReader used to build beans for Spring
     */
    protected XmlBeanDefinitionReader beanDefinitionReader;
    /**
     * The kernel's version
     */
    protected String kernelVersion;

    /**
     * Returns whatever Kernel.instance holds, which is the SpringKernel constructed last, or null
     * before any exists.
     */
    @FactoryMethod
    public static Kernel getKernelInstance() {
        return Kernel.getInstance();
    }

    protected SpringKernel( KernelFactory module ) {
        this.module = module;
        Kernel.instance = this;
    }

    @Override
    @Bean( name = "installationDirectory" )
    public File getHomeDirectory() {
        return module.getHomeDirectory();
    }

    @Override
    @Bean( name = "installationURL" )
    public URL getHomeDirectoryURL() {
        return homeDirectoryURL;
    }

    @Override
    @Bean( name = "applicationStartDate" )
    public Date getApplicationStartDate() {
        return module.getApplicationStartDate();
    }

    protected void loadBeanDefinitions( Resource resource )
            throws IOException {
        beanDefinitionReader.loadBeanDefinitions( resource );
    }

    protected void loadBeanDefinitions( Collection<Resource> resources )
            throws IOException {
        for( Resource resource : resources )
            loadBeanDefinitions( resource );
    }

    protected void loadBeanDefinition( String beanName, String className ) {
        BeanDefinitionBuilder bdb = BeanDefinitionBuilder.genericBeanDefinition( className );
        BeanDefinition def = bdb.getBeanDefinition();
        // The definition carries only the class name, so Spring builds the bean with its
        // no-argument constructor under the given name.
        beanDefinitionReader.getBeanFactory().registerBeanDefinition( beanName, def );
    }

    @Override
    protected final ConfigurableListableBeanFactory getBeanFactory() {
        // applicationContext is set only by configureSpring(), so this method and
        // autowireBeanProperties need start() to have begun.
        return applicationContext.getBeanFactory();
    }

    /**
     * Looks for and returns a Collection of all deplyable resources
     * <p>
     * @param classLoader
     * <p>
     * @return <p>
     * @throws java.io.IOException
     */
    private Collection<Resource> locateResources( ClassLoader classLoader )
            throws IOException {
        // Resolves to "META-INF/services/uk.org.synotra.kernel.Kernel.xml". Every class path entry
        // may contribute one.
        String providerFile = "META-INF/services/" + Kernel.class.getName() + ".xml";

        // Keying by URL means a file the class loader reports twice is loaded once. HashMap values
        // come back in no set order, so the files are read in no fixed sequence.
        Map<URL, Resource> resources = new HashMap<>();

        Enumeration<URL> providerFiles = classLoader.getResources( providerFile );
        while( providerFiles.hasMoreElements() ) {
            URL url = providerFiles.nextElement();
            if( !resources.containsKey( url ) )
                resources.put( url, new UrlResource( url ) );
        }

        return resources.values();
    }

    public void created()
            throws Throwable {
        homeDirectoryURL = getHomeDirectory().toURI().toURL();

        locateKernelVersion();
    }

    public void start()
            throws Throwable {

        // configureSpring must come first because it creates the context and the reader that both
        // load steps write into. Refresh comes last because Spring builds beans only from the
        // definitions registered before it.
        configureSpring();

        loadStandardBeans();
        loadDeployableBeans();

        startSpring();
    }

    /**
     * Needs the refreshed context from start(). The bean kernel/processor/postInit must exist and
     * implement Invoke, or a lookup or cast exception is thrown.
     */
    public void started()
            throws Throwable {
        ((Invoke) getBean( "kernel/processor/postInit" )).invoke();
    }

    public void stop() {
        getLog().info( "Initiating Shutdown..." );
        try {
            ((Invoke) getBean( "kernel/processor/preShutdown" )).invoke();
        }
        catch( Exception ex ) {
            getLog().error( "Unexpected exception in PreShutdown", ex );
            // Returning from the catch still runs the finally block, so singletons are destroyed
            // whether preShutdown succeeds or fails. Only Exception is caught, so an Error
            // propagates after the destroy.
            return;
        }
        finally {
            applicationContext.getBeanFactory().destroySingletons();
        }
    }

    protected void configureSpring()
            throws Throwable {
        // Create the context
        applicationContext = new GenericApplicationContext();

        // The reader used to load bean definitions
        beanDefinitionReader = new XmlBeanDefinitionReader( applicationContext );

        // Load the initial context common services
        if( !"common".equals( getApplicationName() ) ) {
            // common.xml is read before the application's own file. It is skipped for an
            // application named common, whose own file is also common.xml and would otherwise be
            // loaded twice.
            File commonFile = getConfigFile( "common.xml" );
            if( commonFile != null ) {
                if( getLog().isDebugEnabled() )
                    getLog().debug( "Loading definitions from %s", commonFile );
                loadBeanDefinitions( new FileSystemResource( commonFile ) );
            }
        }

        // Now load the actual application context
        File configFile = getConfigFile( getApplicationName() + ".xml", "config.xml" );
        // For an application named shop, shop.xml is used if it is a readable file, else
        // config.xml, else nothing is loaded.
        if( configFile != null ) {
            if( getLog().isDebugEnabled() )
                getLog().debug( "Loading definitions from %s", configFile );
            loadBeanDefinitions( new FileSystemResource( configFile ) );
        }
    }

    protected void loadStandardBeans() {
        // Spring's CommonAnnotationBeanPostProcessor handles @PostConstruct, @PreDestroy and
        // @Resource, and RequiredAnnotationBeanPostProcessor enforces @Required setters.
        loadBeanDefinition( "initDestroyAnnotationBeanPostProcessor",
                            "org.springframework.context.annotation.CommonAnnotationBeanPostProcessor" );
        loadBeanDefinition( "requiredAnnotationBeanPostProcessor",
                            "org.springframework.beans.factory.annotation.RequiredAnnotationBeanPostProcessor" );
    }

    protected void loadDeployableBeans()
            throws IOException {
        // When called on the bootstrap thread, this is the application class loader that
        // Kernel.bootstrap installs before starting the modules.
        loadBeanDefinitions( locateResources( Thread.currentThread().getContextClassLoader() ) );
    }

    protected void startSpring()
            throws Throwable {
        // Refresh creates the non-lazy singletons. A GenericApplicationContext accepts a single
        // refresh, so start() cannot be repeated on the same kernel.
        applicationContext.refresh();
    }

    @Override
    public <T> T getBean( String beanName ) {
        // The cast is unchecked, so a wrong type fails with ClassCastException only where the
        // caller assigns the result.
        return (T) applicationContext.getBean( beanName );
    }

    @Override
    @Bean( name = "applicationName" )
    public String getApplicationName() {
        return module.getApplicationName();
    }

    @Override
    @Bean( name = "kernelVersion" )
    public String getKernelVersion() {
        return kernelVersion;
    }

    @Override
    @Bean( name = "commandArguments" )
    public List<String> getArguments() {
        return module.getArguments();
    }

    @Override
    @Bean( name = "mbeanServer" )
    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    @Override
    @Bean( name = "configDirectory" )
    public File getConfigDirectory() {
        return module.getConfigDirectory();
    }

    @Override
    @Bean( name = "dataDirectory" )
    public File getDataDirectory() {
        return module.getDataDirectory();
    }

    protected void locateKernelVersion()
            throws IOException {
        Properties p = new Properties();
        try( InputStream in = getClass().
                getResourceAsStream( "/META-INF/maven/uk.org.synotra.microkernel/spring/pom.properties" ) ) {
            p.load( in );
        }
        // Takes the version key from the Maven pom.properties on the class path. The field stays
        // null if that key is absent.
        kernelVersion = p.getProperty( "version" );
    }

}
