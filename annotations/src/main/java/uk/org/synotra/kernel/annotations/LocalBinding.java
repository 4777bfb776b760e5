package uk.org.synotra.kernel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation giving the local binding name of a class.
 *
 */
@Target(
{
    // RUNTIME retention lets reflection read the binding name. Because the element is named value,
    // it can be written as @LocalBinding("name").
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalBinding
{

    /**
     * the name of the binding
     * @return binding name
     */
    String value();

}
