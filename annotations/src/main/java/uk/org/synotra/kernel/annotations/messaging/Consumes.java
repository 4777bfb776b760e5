package uk.org.synotra.kernel.annotations.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to indicate the class consumes a specific message
 *
 */
@Target(
{
    // RUNTIME retention lets reflection read the message type. The annotation is not repeatable,
    // so each class can name only one.
    ElementType.TYPE
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Consumes
{

    /**
     * The message type
     *
     * @return value
     */
    String value();

}
