package uk.org.synotra.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.org.synotra.kernel.test.junit.KernelClassRunner;

@RunWith(KernelClassRunner.class)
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
        assertSame( Kernel.getInstance(), kernel );
        assertEquals( new File( "src/test/etc" ).getAbsoluteFile(), configDirectory );
        assertEquals( "SpringKernelTest", kernel.getBean( "applicationName" ) );
        assertEquals( "1.0.0", kernel.getBean( "kernelVersion" ) );
    }

}
