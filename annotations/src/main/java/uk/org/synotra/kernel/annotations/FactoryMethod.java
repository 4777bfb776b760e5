package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the method is used as a factory.
 * These annotated methods are therefore used to lookup or otherwise produce instances of the class given to {@link Bean} when present
 */
@Target(
{
    // Has no elements, so it is a pure marker. CLASS retention keeps it hidden from runtime
    // reflection.
    ElementType.METHOD
})
@Retention(RetentionPolicy.CLASS)
public @interface FactoryMethod
{
}
