package uk.org.synotra.kernel.annotations.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate a bean is also an MBean
 *
 */
@Target(
{
    // RUNTIME retention lets reflection read objectName. It has no default, so every use must
    // supply one.
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface MBean
{

    /**
     * the objectName
     *
     * @return objectName
     */
    String objectName();

}
