package uk.org.synotra.kernel.annotations.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation declaring a management action with a name and a target path
 *
 */
@Target(
{
    // Type-level only and kept at runtime. Both name and path are required, since neither has a
    // default.
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagementAction
{

    /**
     * the name
     *
     * @return name
     */
    String name();

    /**
     * the path to target
     *
     * @return path
     */
    String path();

}
