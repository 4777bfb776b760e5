package uk.org.synotra.kernel.test.junit;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

import uk.org.synotra.kernel.SpringKernel;
import uk.org.synotra.kernel.test.TestParam;
import uk.org.synotra.util.string.StringUtils;

/**
 * The kernel of one test. Beans the test declares, and mocks, are defined after the descriptors, so that they
 * replace beans of the same name; the beans the test names are loaded once Spring has started.
 */
public class UnitTestKernel
        extends SpringKernel
{

    private final Map<String, Class> beanClasses;
    private final Map<String, TestParam> params;
    private final Map<String, String> mocks = new LinkedHashMap<String, String>();
    private final Set<String> beans;
    private boolean running;

    UnitTestKernel( UnitTestKernelFactory module, Map<String, Class> beanClasses, Map<String, TestParam> params,
                    Set<String> beans )
    {
        super( module );
        this.beanClasses = beanClasses;
        this.params = params;
        this.beans = beans;
    }

    /**
     * Mocks come in before the kernel starts, so they are kept until then.
     */
    @Override
    public void loadBeanDefinition( String beanName, String className )
    {
        mocks.put( beanName, className );
    }

    /**
     * The test's beans, parameters and mocks come after the descriptors' beans.
     */
    @Override
    protected void loadDeployableBeans()
            throws IOException
    {
        super.loadDeployableBeans();

        for( Map.Entry<String, Class> e : beanClasses.entrySet() ) {
            super.loadBeanDefinition( e.getKey(), e.getValue().getName() );
        }
        for( TestParam param : params.values() ) {
            beanDefinitionReader.getBeanFactory().registerBeanDefinition( param.name(), createDefinition( param ) );
        }
        for( Map.Entry<String, String> e : mocks.entrySet() ) {
            super.loadBeanDefinition( e.getKey(), e.getValue() );
        }
    }

    @Override
    public void start()
            throws Throwable
    {
        super.start();
        running = true;
        for( String name : beans ) {
            getBean( name );
        }
    }

    /**
     * The parameter's values are the arguments of its class's constructor, or of its factory method.
     */
    private static AbstractBeanDefinition createDefinition( TestParam param )
    {
        BeanDefinitionBuilder bdb;
        if( StringUtils.isStringEmpty( param.factoryMethod() ) ) {
            bdb = BeanDefinitionBuilder.genericBeanDefinition( param.clazz() );
        }
        else if( StringUtils.isStringEmpty( param.factoryBean() ) ) {
            bdb = BeanDefinitionBuilder.genericBeanDefinition( param.clazz() ).setFactoryMethod( param.factoryMethod() );
        }
        else {
            bdb = BeanDefinitionBuilder.genericBeanDefinition().setFactoryMethodOnBean( param.factoryMethod(), param.factoryBean() );
        }
        for( String value : param.value() ) {
            bdb.addConstructorArgValue( value );
        }
        return bdb.getBeanDefinition();
    }

    /**
     * The runner stops the kernel after the test and again as it unwinds; only the first stop counts.
     */
    @Override
    public void stop()
    {
        if( running ) {
            running = false;
            super.stop();
        }
    }

}
