package uk.org.synotra.kernel.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrapper to {@link MockBean} annotation allowing us to have more than one replacement bean in the Container
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface MockBeans
{

    /**
     * Collection of {@link MockBean}
     *
     * @return Collection of {@link MockBean}
     */
    MockBean[] value();

}
