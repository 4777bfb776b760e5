package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the method is the destroy method for a bean
 *
 */
@Target(
{
    // Method-only marker. CLASS retention means runtime reflection never sees it.
    ElementType.METHOD
})
@Retention(RetentionPolicy.CLASS)
public @interface Destroy
{



}
