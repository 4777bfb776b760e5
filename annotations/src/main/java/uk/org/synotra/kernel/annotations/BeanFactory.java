package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating a method or class to become a Spring bean factory.
 */
@Target(
{
    // Neither element has a default, so every use must give both factory and method. CLASS
    // retention hides it from reflection.
    ElementType.TYPE, ElementType.METHOD
})
@Retention(RetentionPolicy.CLASS)
public @interface BeanFactory
{

    /**
     * The name of the factory
     *
     * @return name
     */
    String factory();

    /**
     * The name of the Method that will acctually create objects
     *
     * @return method
     */
    String method();
}
