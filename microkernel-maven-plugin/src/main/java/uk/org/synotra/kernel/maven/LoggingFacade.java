/*
 * Adapts the synotra Log onto the Maven plugin Log given at construction. At each level the Object
 * overloads call the format overloads with "%s", and those build the text with String.format and
 * pass it, with any Throwable, to the matching Maven method. Fatal goes to error, trace is
 * dropped, and the enabled checks read the Maven log except for trace.
 */
package uk.org.synotra.kernel.maven;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import uk.org.synotra.logging.Log;

/**
 * The SYNOTRA Tools logging {@link uk.org.synotra.logging.Log} that wraps a Maven Log
 * instance.
 *
 */
public class LoggingFacade
        extends Log
{

    static private final long serialVersionUID = -1L;

    private final static String NOT_SUPPORTED = "Not supported by this facade";

    /**
     * All output is delegated to this Maven log.
     */
    private final org.apache.maven.plugin.logging.Log log;

    /**
     * The log is stored as given and used on every call, so a null argument only fails later, with
     * a NullPointerException on the first logging or enabled check.
     */
    public LoggingFacade( org.apache.maven.plugin.logging.Log log )
    {
        this.log = log;
    }

    /**
     * A lone String argument binds to this overload rather than to the format one, since Java
     * tries non-varargs methods first; so info("50%") logs 50% unchanged instead of failing as a
     * bad pattern.
     */
    @Override
    public void info( Object object )
    {
        // The Object overloads pass through the format overloads as the argument of "%s", so null
        // logs as "null".
        info( "%s", object );
    }

    @Override
    public void info( Object object,
                      Throwable throwable )
    {
        // The throwable is passed second so the call resolves to the Throwable format overload,
        // which is more specific than the plain varargs one; info(obj, t) becomes info("%s", t,
        // obj), logging obj's text with t attached.
        info( "%s", throwable, object );
    }

    @Override
    public void info( String fmt,
                      Object... args )
    {
        // The text is always used as a String.format pattern, so a literal '%' must be written
        // "%%".
        log.info( String.format( fmt, args ) );
    }

    @Override
    public void info( String fmt,
                      Throwable throwable,
                      Object... args )
    {
        // A pattern that does not match its arguments, e.g. "%d" with a String, makes
        // String.format throw IllegalFormatException, which reaches the caller instead of being
        // logged.
        log.info( String.format( fmt, args ), throwable );
    }

    @Override
    public void error( Object object )
    {
        error( "%s", object );
    }

    @Override
    public void error( Object object,
                       Throwable throwable )
    {
        error( "%s", throwable, object );
    }

    @Override
    public void error( String fmt,
                       Object... args )
    {
        log.error( String.format( fmt, args ) );
    }

    @Override
    public void error( String fmt,
                       Throwable throwable,
                       Object... args )
    {
        log.error( String.format( fmt, args ), throwable );
    }

    /**
     * Maven's log has no fatal level, so fatal is logged as error.
     */
    @Override
    public void fatal( Object object )
    {
        // This reaches log.error through error's Object overload and its "%s" format path.
        error( object );
    }

    @Override
    public void fatal( Object object,
                       Throwable throwable )
    {
        error( object, throwable );
    }

    @Override
    public void fatal( String fmt,
                       Object... args )
    {
        // The varargs array is forwarded as the argument array itself, so the arguments are
        // formatted exactly as error would format them.
        error( fmt, args );
    }

    @Override
    public void fatal( String fmt,
                       Throwable throwable,
                       Object... args )
    {
        error( fmt, throwable, args );
    }

    @Override
    public void debug( Object object )
    {
        debug( "%s", object );
    }

    @Override
    public void debug( Object object,
                       Throwable throwable )
    {
        debug( "%s", throwable, object );
    }

    @Override
    public void debug( String fmt,
                       Object... args )
    {
        // The message is formatted even when debug is disabled, so callers building costly
        // arguments can check isDebugEnabled first.
        log.debug( String.format( fmt, args ) );
    }

    @Override
    public void debug( String fmt,
                       Throwable throwable,
                       Object... args )
    {
        log.debug( String.format( fmt, args ), throwable );
    }

    @Override
    public void warn( Object object )
    {
        warn( "%s", object );
    }

    @Override
    public void warn( Object object,
                      Throwable throwable )
    {
        warn( "%s", throwable, object );
    }

    @Override
    public void warn( String fmt,
                      Object... args )
    {
        log.warn( String.format( fmt, args ) );
    }

    @Override
    public void warn( String fmt,
                      Throwable throwable,
                      Object... args )
    {
        log.warn( String.format( fmt, args ), throwable );
    }

    /**
     * Trace output is discarded, matching isTraceEnabled() returning false.
     */
    @Override
    public void trace( Object object )
    {
        // Ignore
    }

    @Override
    public void trace( Object object,
                       Throwable throwable )
    {
        // Ignore
    }

    /**
     * Arguments are not formatted here, so a bad trace pattern never throws.
     */
    @Override
    public void trace( String fmt,
                       Object... args )
    {
        // Ignore
    }

    @Override
    public void trace( String fmt,
                       Throwable throwable,
                       Object... args )
    {
        // Ignore
    }

    @Override
    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isErrorEnabled()
    {
        return log.isErrorEnabled();
    }

    @Override
    public boolean isFatalEnabled()
    {
        // Fatal is enabled exactly when error is, since it is logged as error.
        return isErrorEnabled();
    }

    @Override
    public boolean isInfoEnabled()
    {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isTraceEnabled()
    {
        // Constant false, so callers that guard on it never build trace messages.
        return false;
    }

    @Override
    public boolean isWarnEnabled()
    {
        return log.isWarnEnabled();
    }

    /**
     * Externalization is not supported: writing or reading this facade always throws.
     */
    @Override
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException
    {
        throw new UnsupportedOperationException( NOT_SUPPORTED );
    }

    @Override
    public void writeExternal( ObjectOutput out )
        throws IOException
    {
        throw new UnsupportedOperationException( NOT_SUPPORTED );
    }

}
