/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists the annotated class in META-INF/services/&lt;value&gt;, so that java.util.ServiceLoader finds it.
 * The processor is uk.org.synotra.util.annotation.ServiceProcessor.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface Service
{

    /**
     * The service interface the annotated class provides.
     */
    Class<?> value();
}
