package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the method is called after all property injection has taken place.
 * <p>
 * These methods should not take any parameters and will be called exactly once.
 *
 */
@Target(
{
    // RUNTIME retention lets these methods be found by reflection. Nothing here enforces the
    // no-parameter rule.
    ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface PostInit
{



}
