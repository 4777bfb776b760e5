package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a method or class to become a Spring Bean.
 * <ul>
 * <li>On a class it indicates that class will be annotated but a bean in its own right</li>
 * <li>On a method it indicates that method will produce an instance of the class specified.</li>
 * </ul>
 *
 *
 */
@Target(
{
    // CLASS retention keeps this in the class file but hides it from reflection, so it is only
    // visible to build-time or bytecode tools. Only types and methods may carry it.
    ElementType.TYPE, ElementType.METHOD
})
@Retention(RetentionPolicy.CLASS)
public @interface Bean
{

    /**
     * The name of the Bean
     *
     * @return name
     */
    String name();

    /**
     * Should the bean be lazy loaded?
     *
     * @return lazyLoad
     */
    boolean lazyInit() default true;

    /**
     * The type of autowiring
     * TODO: Add constants here?
     * @return auto wire type
     */
    String autowire() default "";

    /**
     * is the bean an autowire candidate?
     *
     * @return autowire candidate
     */
    boolean autowireCandidate() default true;
}
