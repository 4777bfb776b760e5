package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wraps a method or class that requires the specified named beans to be loaded within the container.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequiredBeans
{

    /**
     * The names of beans that are to be used by the class or method that are to be loaded with the container
     * before the unit test is run
     *
     * @return Names of required beans
     */
    String[] value();

}
