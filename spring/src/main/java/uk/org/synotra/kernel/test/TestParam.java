package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a named test parameter with one or more values. KernelClassRunner keys parameters by
 * name, so a later one with the same name replaces an earlier one, and it loads each name as a
 * bean.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface TestParam {

    /**
     * Getter for parameter name.
     *
     * @return Parameter name
     */
    String name();

    /**
     * Type of parameter to save
     *
     * @return Class of parameter
     */
    Class clazz() default String.class;

    /**
     * If {@link #factoryMethod()} is specified, the name of a bean to use
     *
     * @return Bean or "" if not needed
     */
    String factoryBean() default "";

    /**
     * The name of the method to execute to obtain the parameter
     *
     * @return Method to call or "" if not needed
     */
    String factoryMethod() default "";

    /**
     * Values of the parameter
     *
     * @return One or more values
     */
    String[] value();
}
