/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.logging;

import java.io.Externalizable;

/**
 * A log. The String overloads take a {@link String#format(String, Object...)} pattern; the Object overloads log
 * the object's text. {@link LogFactory} gives the java.util.logging backed one.
 */
public abstract class Log
        implements Externalizable
{

    private static final long serialVersionUID = 1L;

    private static final Object[] NO_ARGS = new Object[0];

    public abstract void info( Object object );

    public abstract void info( Object object, Throwable throwable );

    public abstract void info( String fmt, Object... args );

    public abstract void info( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #info(String, Object...)}.
     */
    public void info( String message )
    {
        info( message, NO_ARGS );
    }

    public abstract void error( Object object );

    public abstract void error( Object object, Throwable throwable );

    public abstract void error( String fmt, Object... args );

    public abstract void error( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #error(String, Object...)}.
     */
    public void error( String message )
    {
        error( message, NO_ARGS );
    }

    public abstract void fatal( Object object );

    public abstract void fatal( Object object, Throwable throwable );

    public abstract void fatal( String fmt, Object... args );

    public abstract void fatal( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #fatal(String, Object...)}.
     */
    public void fatal( String message )
    {
        fatal( message, NO_ARGS );
    }

    public abstract void debug( Object object );

    public abstract void debug( Object object, Throwable throwable );

    public abstract void debug( String fmt, Object... args );

    public abstract void debug( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #debug(String, Object...)}.
     */
    public void debug( String message )
    {
        debug( message, NO_ARGS );
    }

    public abstract void warn( Object object );

    public abstract void warn( Object object, Throwable throwable );

    public abstract void warn( String fmt, Object... args );

    public abstract void warn( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #warn(String, Object...)}.
     */
    public void warn( String message )
    {
        warn( message, NO_ARGS );
    }

    public abstract void trace( Object object );

    public abstract void trace( Object object, Throwable throwable );

    public abstract void trace( String fmt, Object... args );

    public abstract void trace( String fmt, Throwable throwable, Object... args );

    /**
     * A message on its own is still a format pattern, handed to {@link #trace(String, Object...)}.
     */
    public void trace( String message )
    {
        trace( message, NO_ARGS );
    }

    public abstract boolean isInfoEnabled();

    public abstract boolean isErrorEnabled();

    public abstract boolean isFatalEnabled();

    public abstract boolean isDebugEnabled();

    public abstract boolean isWarnEnabled();

    public abstract boolean isTraceEnabled();

}
