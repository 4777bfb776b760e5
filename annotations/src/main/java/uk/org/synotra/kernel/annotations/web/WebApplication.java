package uk.org.synotra.kernel.annotations.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for an interface that represents a webapp.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface WebApplication
{
    /**
     * The name of this webapp
     */
    String name();

    /**
     * The webserver this should be deployed to. This must be a bean on the Kernel that implements HTTPServer
     * <p/>
     * The default is "httpServer"
     */
    String webserver() default "httpServer";

    /**
     * The context path for this web application. This should start with a '/' but the value of "/" is acceptable
     */
    String contextPath();

    /**
     * Whether this application supports http traffic.
     * <p/>
     * The default is <code>true</code>
     */
    boolean http() default true;

    /**
     * Whether this application supports https traffic.
     * <p/>
     * The default is <code>false</code>
     */
    boolean https() default false;

    /**
     * List of exported action interfaces for this application. These can also be beans themselves tagged with &#064;Webaction.
     */
    String[] actions();
}
