package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Directly injects a String value
 *
 */
@Target(
{
    // Allowed on methods and parameters. CLASS retention hides it from reflection. The value
    // element allows the @Value("text") shorthand.
    ElementType.METHOD, ElementType.PARAMETER
})
@Retention(RetentionPolicy.CLASS)
public @interface Value
{

    /**
     * The String value to inject
     *
     * @return value
     */
    String value();
}
