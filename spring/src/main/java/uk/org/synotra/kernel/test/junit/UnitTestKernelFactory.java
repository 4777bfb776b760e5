package uk.org.synotra.kernel.test.junit;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import uk.org.synotra.kernel.KernelFactory;
import uk.org.synotra.kernel.test.TestParam;

/**
 * The kernel module of one test. Its home is the working directory, its configuration is read from src/test/etc
 * (common.xml, then &lt;test class's simple name&gt;.xml or config.xml), and its data and work directories are
 * under target/test-kernel/&lt;test class's simple name&gt;/&lt;test name&gt;.
 */
public class UnitTestKernelFactory
        extends KernelFactory
{

    private final Map<String, Class> beanClasses;
    private final Map<String, TestParam> params;
    private final Set<String> beans = new LinkedHashSet<String>();
    private UnitTestKernel kernel;

    private UnitTestKernelFactory( Map<String, Class> beanClasses, Map<String, TestParam> params )
    {
        this.beanClasses = beanClasses;
        this.params = params;
    }

    public static UnitTestKernelFactory createKernel( Class<?> testClass, String testName,
                                                      Map<String, Class> beanClasses,
                                                      Map<String, TestParam> params )
            throws Throwable
    {
        UnitTestKernelFactory factory = new UnitTestKernelFactory( beanClasses, params );
        File home = new File( "" ).getAbsoluteFile();
        File kernelDir = new File( home, "target/test-kernel/" + testClass.getSimpleName() + "/" + testName );
        factory.setHomeDirectory( home );
        factory.setLibDirectory( new File( home, "lib" ) );
        factory.setConfigDirectory( new File( home, "src/test/etc" ) );
        factory.setDataDirectory( new File( kernelDir, "data" ) );
        factory.setWorkDirectory( new File( kernelDir, "work" ) );
        factory.setApplicationName( testClass.getSimpleName() );
        factory.setApplicationStartDate( new Date() );
        factory.setClassLoader( Thread.currentThread().getContextClassLoader() );
        factory.created();
        return factory;
    }

    /**
     * The named beans are loaded when the kernel starts.
     */
    public void addBeans( String[] names )
    {
        for( String name : names ) {
            beans.add( name );
        }
    }

    @Override
    public void created()
            throws Throwable
    {
        kernel = new UnitTestKernel( this, beanClasses, params, beans );
        kernel.created();
    }

    public UnitTestKernel getKernel()
    {
        return kernel;
    }

}
