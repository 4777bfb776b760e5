package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrapper to {@link TestBean} annotation allowing us to have more than one source bean in the Container
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface TestBeans {

    /**
     * Collection of {@link TestBean}
     *
     * @return Collection of {@link TestBean}
     */
    TestBean[] value();

}
