/*
 * Checks, under KernelClassRunner, the beans a test kernel defines for itself, the order in which
 * configuration files override one another, and the lookup of configuration files. The tests rely
 * on the kernel and configuration directory having been set through the two setters before they
 * run. The class-level MockBean puts MockGreeting in place of the bean named greeting.
 */
package uk.org.synotra.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.test.MockBean;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

@RunWith(KernelClassRunner.class)
@MockBean( name = "greeting", use = SpringKernelTest.MockGreeting.class )
public class SpringKernelTest
{

    private Kernel kernel;
    private File configDirectory;

    public void setKernel( Kernel kernel )
    {
        this.kernel = kernel;
    }

    public void setConfigDirectory( File configDirectory )
    {
        this.configDirectory = configDirectory;
    }

    @Test
    public void standardBeans()
    {
        File home = new File( "" ).getAbsoluteFile();
        // The test's kernel is the one Kernel.getInstance returns, and it is also registered as a
        // bean named kernel.
        assertSame( Kernel.getInstance(), kernel );
        assertSame( kernel, kernel.getBean( "kernel" ) );
        assertEquals( "SpringKernelTest", kernel.getBean( "applicationName" ) );
        assertEquals( home, kernel.getBean( "installationDirectory" ) );
        assertEquals( new File( home, "src/test/etc" ), configDirectory );
        // The data directory is per test: target/test-kernel, then the class's simple name, then
        // the test method's name.
        assertEquals( new File( home, "target/test-kernel/SpringKernelTest/standardBeans/data" ),
                      kernel.getBean( "dataDirectory" ) );
        assertEquals( "1.0.0", kernel.getBean( "kernelVersion" ) );
        assertTrue( kernel.getBean( "applicationStartDate" ) instanceof Date );
        assertSame( ManagementFactory.getPlatformMBeanServer(), kernel.getBean( "mbeanServer" ) );
        // A test kernel gets no command-line arguments, so this list is empty.
        assertEquals( Collections.emptyList(), kernel.getBean( "commandArguments" ) );
    }

    @Test
    public void beanDefinitions()
    {
        // common.xml, then SpringKernelTest.xml, which replaces a bean of common.xml
        assertEquals( "common", kernel.getBean( "commonValue" ) );
        assertEquals( "application", kernel.getBean( "overridden" ) );
        // the test sources' descriptor, with the mock in place of its "greeting"
        assertTrue( kernel.getBean( "descriptorBean" ) instanceof DescriptorBean );
        // Compares exact classes because MockGreeting extends Greeting, so an instanceof check
        // would pass for either.
        assertEquals( MockGreeting.class, kernel.getBean( "greeting" ).getClass() );
    }

    @Test
    public void getConfigFile()
    {
        // getConfigFile returns the first listed name that exists in the configuration directory:
        // missing.xml is passed over, and SpringKernelTest.xml comes ahead of common.xml.
        assertEquals( new File( configDirectory, "SpringKernelTest.xml" ),
                      kernel.getConfigFile( "missing.xml", "SpringKernelTest.xml", "common.xml" ) );
        // When no listed name exists, or no name is given, the result is null.
        assertNull( kernel.getConfigFile( "missing.xml" ) );
        assertNull( kernel.getConfigFile() );
    }

    @Bean( name = "descriptorBean" )
    public static class DescriptorBean
    {
    }

    /**
     * Named greeting by its annotation, and replaced by MockGreeting through the MockBean on the
     * test class.
     */
    @Bean( name = "greeting" )
    public static class Greeting
    {
    }

    public static class MockGreeting
            extends Greeting
    {
    }

}
