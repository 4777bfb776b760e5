/*
 * Checks that the kernel's REST post-processor bean holds the KernelRS class and that the bean
 * named kernel/rest/kernel reports the application name, which the test expects to equal this
 * class's simple name. The kernel arrives only through setKernel, which the class never calls
 * itself.
 */
package uk.org.synotra.kernel.rs.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.rs.KernelComponentPostProcessor;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

@RunWith(KernelClassRunner.class)
public class KernelRSTest
{

    private Kernel kernel;

    public void setKernel( Kernel kernel )
    {
        this.kernel = kernel;
    }

    @Test
    public void rootResource()
    {
        KernelComponentPostProcessor processor = kernel.getBean( "kernel/rest/postProcessor" );
        assertTrue( processor.getClasses().contains( KernelRS.class ) );
        assertEquals( "KernelRSTest", kernel.<KernelRS>getBean( "kernel/rest/kernel" ).getApplicationName() );
    }

}
