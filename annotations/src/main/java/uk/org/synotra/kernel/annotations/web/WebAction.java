package uk.org.synotra.kernel.annotations.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for methods that represent an MVC handler for a web action. This annotation must be present on an
 * interface with all methods within that interface being exported MVC methods.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebAction
{
    /**
     * A unique name for this action
     */
    String name();

    /**
     * If true this action will not be started until after the webserver has been started. If false it will be loaded
     * at application startup time, immediately after the app is acquired from the kernel.
     * <p/>
     * The default is <code>false</code> as actions should appear so that they are ready when the webserver starts.
     */
    boolean lazyInit() default false;

    /**
     * The path that this action resides on within the webapp (absolute after context path for app, i.e. /foo/bar
     * relative to context path), or if path is regex then the end of path. If pathIsRegex is <code>false</code> then
     * this should start with '/'
     * <p/>
     * Regex can be used so long as the method signature contains an argument for each capture group, as well as any
     * non regex mapped arguments. For instance:
     * </p>
     * <code>
     * &#064;Path(path="^/\${2:([1-9]{1,2}\:[0-9]\{2\})}$",regex=true)
     * public void foo(String, hour, String minute); <code>
     * </p>
     */
    String path();

    /**
     * If the path is a regex, in which case the regex groups must be matched by the method arguments.
     * <p/>
     * The default is <code>false</code>
     */
    boolean pathIsRegex() default false;

}
