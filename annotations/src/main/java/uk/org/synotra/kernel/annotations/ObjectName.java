package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation giving the object name of a class.
 *
 */
@Target(
{
    // RUNTIME retention lets reflection read the name. Because the element is named value, it can
    // be written as @ObjectName("name").
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectName
{

    /**
     * the objectName
     *
     * @return objectName
     */
    String value();

}
