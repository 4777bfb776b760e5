/*
 * Before each bean is initialized, this injects values into its public fields and public methods
 * marked with javax.annotation.Resource. Each value is looked up by name through the Kernel
 * singleton. Fields are handled first, then methods. Any failure to set a field or call a method
 * is raised as BeanInstantiationException naming that member.
 */
package uk.org.synotra.kernel.config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.util.string.StringUtils;

@Bean(name = "kernel/processor/resource")
public class ResourceBeanPostProcessor
        implements BeanPostProcessor
{

    @Override
    public Object postProcessBeforeInitialization( final Object bean,
                                                   final String name )
            throws BeansException
    {

        // getFields and getMethods return public members only, inherited ones included. Annotated
        // private or protected members are never injected.
        Class clazz = bean.getClass();
        
        for( Field field : clazz.getFields() ) {
            if( field.isAnnotationPresent( Resource.class ) ) {
                inject( bean, field );
            }
        }

        for( Method method : clazz.getMethods() ) {
            if( method.isAnnotationPresent( Resource.class ) ) {
                inject( bean, method );
            }
        }

        return bean;
    }

    @Override
    public Object postProcessAfterInitialization( final Object bean,
                                                  final String name )
            throws BeansException
    {
        return bean;
    }

    private void inject( final Object bean, final Field field )
    {
        Resource resource = field.getAnnotation( Resource.class );
        // The value is looked up by name from the Kernel singleton, not matched by type. Without a
        // name, the field's name is used.
        Object value = Kernel.getInstance().getBean( resource.name().isEmpty() ? field.getName() : resource.name() );

        try {
            // If the bean found does not fit the field's type, set throws
            // IllegalArgumentException, which is wrapped below.
            field.set( bean, value );
        }
        catch( Exception ex ) {
            throw new BeanInstantiationException( bean.getClass(), field.getName(), ex );
        }
    }

    private void inject( final Object bean, final Method method )
    {
        // The method must take exactly one parameter. Any other count makes invoke fail, and that
        // failure is wrapped below.
        Resource resource = method.getAnnotation( Resource.class );
        // Without a name, the setter's property name is used.
        Object value = Kernel.getInstance().getBean( resource.name().isEmpty()
                                                     ? StringUtils.beanAccessor( method.getName() )
                                                     : resource.name() );

        try {
            // An exception thrown by the method itself arrives wrapped in
            // InvocationTargetException.
            method.invoke( bean, value );
        }
        catch( Exception ex ) {
            throw new BeanInstantiationException( bean.getClass(), method.getName(), ex );
        }
    }

}
