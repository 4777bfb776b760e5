package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source Bean used within a Unit Test
 *
 * @see TestBeans
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface TestBean {
    /**
     * Name of the bean
     *
     * @return Name of the bean
     */
    String name();

    /**
     * Class to use for the bean
     *
     * @return Class to use for the bean
     */
    Class use();

}
