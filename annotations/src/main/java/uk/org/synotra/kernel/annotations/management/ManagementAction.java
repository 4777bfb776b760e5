package uk.org.synotra.kernel.annotations.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation declaring a management action with a name and its entry in a menu
 *
 */
@Target(
{
    // Type-level only and kept at runtime. name, menu and label are required, since none has a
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
     * the path to target; the manager places an action at /menu/label
     *
     * @return path
     */
    String path() default "";

    /**
     * the menu
     *
     * @return menu
     */
    String menu();

    /**
     * the label within the menu
     *
     * @return label
     */
    String label();

    /**
     * whether the menu lists it
     *
     * @return showInMenu
     */
    boolean showInMenu() default true;

}
