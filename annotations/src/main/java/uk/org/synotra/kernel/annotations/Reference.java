package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation indicating a method to be a input method on a Bean
 *
 */
@Target(
{
    // May sit on a method or one of its parameters. CLASS retention hides it from reflection. The
    // value element allows the @Reference("name") shorthand.
    ElementType.METHOD, ElementType.PARAMETER
})
@Retention(RetentionPolicy.CLASS)
public @interface Reference
{

    /**
     * The name of the entity to inject
     *
     * @return name
     */
    String value();
}
