package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a bean that is replaced by a mock.
 * @see MockBeans
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface MockBean {

    /**
     * Name of the bean
     *
     * @return Name of the bean
     */
    String name();

    /**
     * Class to use for the Mock bean
     *
     * @return Class to use for the Mock bean
     */
    Class use();

}
