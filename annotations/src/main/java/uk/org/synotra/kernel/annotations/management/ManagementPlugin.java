package uk.org.synotra.kernel.annotations.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation declaring a management plugin and where it is placed
 *
 */
@Target(
{
    // Every element except order is required. order defaults to Integer.MAX_VALUE, so a plugin
    // with no order has the highest value. page takes a single string without braces.
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface ManagementPlugin
{

    /**
     * the name
     *
     * @return name
     */
    String name();

    /**
     * the location
     *
     * @return location
     */
    ManagementPluginLocation location();

    /**
     * the page it applies to
     *
     * @return page
     */
    String[] page();

    /**
     * Order
     *
     * @return order
     */
    int order() default Integer.MAX_VALUE;
}
