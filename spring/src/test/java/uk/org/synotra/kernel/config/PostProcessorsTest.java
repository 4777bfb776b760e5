/*
 * Tests the kernel's bean post-processors: JMX registration of beans that have an MBean interface
 * or an ObjectName annotation, JNDI binding of beans by slashed name or LocalBinding, Resource
 * injection, and the PostInit and PreShutdown callbacks. Where it applies, each is checked again
 * after the kernel stops. The lazy beans listed in RequiredBeans exist only for the test that
 * names them. The kernel and MBean server arrive through the setters.
 */
package uk.org.synotra.kernel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.DisposableBean;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.SpringKernel;
import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.LocalBinding;
import uk.org.synotra.kernel.annotations.PostInit;
import uk.org.synotra.kernel.annotations.PreShutdown;
import uk.org.synotra.kernel.naming.MemoryContextFactory;
import uk.org.synotra.kernel.test.RequiredBeans;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

@RunWith(KernelClassRunner.class)
public class PostProcessorsTest
{

    static {
        // Set when the class is initialized, so every InitialContext made here, including the one
        // in jndi, comes from MemoryContextFactory.
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName() );
    }

    private SpringKernel kernel;
    private MBeanServer mbeanServer;

    public void setKernel( SpringKernel kernel )
    {
        this.kernel = kernel;
    }

    public void setMbeanServer( MBeanServer mbeanServer )
    {
        this.mbeanServer = mbeanServer;
    }

    @Test
    @RequiredBeans( { "counter", "named" } )
    public void jmx()
            throws Exception
    {
        // A bean without an ObjectName annotation is registered under the synotra.kernel.beans
        // domain, with its bean name as id.
        ObjectName counter = new ObjectName( "synotra.kernel.beans:id=counter" );
        ObjectName named = new ObjectName( "test.kernel:type=Named" );
        // Count is read through CounterMBean, which Counter implements, and comes from getCount,
        // which returns 7.
        assertEquals( 7, mbeanServer.getAttribute( counter, "Count" ) );
        assertTrue( mbeanServer.isRegistered( named ) );
        // Stopping the kernel unregisters both MBeans.
        kernel.stop();
        assertFalse( mbeanServer.isRegistered( counter ) );
        assertFalse( mbeanServer.isRegistered( named ) );
    }

    @Test
    @RequiredBeans( { "/a/b", "localBound" } )
    public void jndi()
            throws Exception
    {
        Context ctx = new InitialContext();
        // The bean named /a/b is bound at a/b, without its leading slash, and LocalBinding puts
        // localBound at local/bound.
        assertSame( kernel.getBean( "/a/b" ), ctx.lookup( "a/b" ) );
        assertSame( kernel.getBean( "localBound" ), ctx.lookup( "local/bound" ) );
        // After stop, both names are unbound, so each lookup must throw NameNotFoundException.
        kernel.stop();
        for( String name : new String[]{ "a/b", "local/bound" } ) {
            try {
                ctx.lookup( name );
                fail( name + " still bound" );
            }
            catch( NameNotFoundException ex ) {
                // unbound
            }
        }
    }

    @Test
    public void resource()
    {
        // Called directly: Spring's CommonAnnotationBeanPostProcessor injects @Resource into beans as well
        ResourceUser user = new ResourceUser();
        // The processor is the bean kernel/processor/resource; it fills both a public field and a
        // setter, by the names given in their Resource annotations.
        kernel.<ResourceBeanPostProcessor>getBean( "kernel/processor/resource" ).postProcessBeforeInitialization( user, "user" );
        assertEquals( "PostProcessorsTest", user.applicationName );
        assertSame( kernel, user.kernel );
    }

    @Test
    @RequiredBeans( "lifecycle" )
    public void postInitAndPreShutdown()
    {
        Lifecycle bean = kernel.getBean( "lifecycle" );
        // PostConstruct runs first and PostInit after it, both before the test gets the bean.
        assertEquals( Arrays.asList( "init", "postInit" ), bean.calls );
        kernel.stop();
        // The second stop must add no calls, or preShutdown and destroy would show up twice in the
        // list.
        kernel.stop();
        // On stop, PreShutdown runs before Spring's destroy.
        assertEquals( Arrays.asList( "init", "postInit", "preShutdown", "destroy" ), bean.calls );
    }

    // Beans are eager unless lazyInit is written: these are lazy, so only the tests requiring them have them

    public interface CounterMBean
    {

        /**
         * An interface named after the class plus MBean follows the standard MBean pattern, which
         * exposes getCount as the attribute Count.
         */
        int getCount();

    }

    @Bean( name = "counter", lazyInit = true )
    public static class Counter
            implements CounterMBean
    {

        @Override
        public int getCount()
        {
            return 7;
        }

    }

    public interface NamedMBean
    {
    }

    /**
     * Its MBean interface has no members; the ObjectName annotation replaces the default name
     * checked in jmx.
     */
    @Bean( name = "named", lazyInit = true )
    @uk.org.synotra.kernel.annotations.ObjectName( "test.kernel:type=Named" )
    public static class Named
            implements NamedMBean
    {
    }

    /**
     * The slashes in this name lead to the JNDI binding at a/b checked in jndi.
     */
    @Bean( name = "/a/b", lazyInit = true )
    public static class Bound
    {
    }

    @Bean( name = "localBound", lazyInit = true )
    @LocalBinding( "local/bound" )
    public static class LocalBound
    {
    }

    public static class ResourceUser
    {

        @Resource( name = "applicationName" )
        public String applicationName;
        private Kernel kernel;

        @Resource( name = "kernel" )
        public void setKernel( Kernel kernel )
        {
            this.kernel = kernel;
        }

    }

    @Bean( name = "lifecycle", lazyInit = true )
    public static class Lifecycle
            implements DisposableBean
    {

        /**
         * The callbacks in the order they ran.
         */
        final List<String> calls = new ArrayList<>();

        @PostConstruct
        public void init()
        {
            calls.add( "init" );
        }

        @PostInit
        public void postInit()
        {
            calls.add( "postInit" );
        }

        @PreShutdown
        public void preShutdown()
        {
            calls.add( "preShutdown" );
        }

        @Override
        public void destroy()
        {
            calls.add( "destroy" );
        }

    }

}
