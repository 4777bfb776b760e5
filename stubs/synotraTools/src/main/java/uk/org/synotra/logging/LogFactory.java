/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.logging;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands out logs that write through java.util.logging.
 */
public final class LogFactory
{

    private LogFactory()
    {
    }

    public static Log getLog( final Class<?> clazz )
    {
        return new JdkLog( clazz.getName() );
    }

    /**
     * fatal and error log at SEVERE, warn at WARNING, info at INFO, debug at FINE and trace at FINEST.
     */
    public static final class JdkLog
            extends Log
    {

        private static final long serialVersionUID = 1L;
        private static final Logger ROOT = Logger.getLogger( "" );
        private static final Formatter FORMATTER = new SimpleFormatter();

        private transient Logger logger;

        public JdkLog()
        {
        }

        JdkLog( final String name )
        {
            logger = Logger.getLogger( name );
        }

        private void log( final Level level, final Throwable throwable, final String fmt, final Object... args )
        {
            if( logger.isLoggable( level ) ) {
                log( level, args.length == 0 ? fmt : String.format( fmt, args ), throwable );
            }
        }

        private void log( final Level level, final Object object, final Throwable throwable )
        {
            if( logger.isLoggable( level ) ) {
                log( level, String.valueOf( object ), throwable );
            }
        }

        /**
         * Once the JVM shuts down, java.util.logging has closed and removed its handlers while other shutdown
         * hooks may still be logging: their records then go to the standard error stream.
         */
        private void log( final Level level, final String message, final Throwable throwable )
        {
            LogRecord record = new LogRecord( level, message );
            record.setThrown( throwable );
            record.setLoggerName( logger.getName() );
            if( logger.getHandlers().length == 0 && ROOT.getHandlers().length == 0 ) {
                System.err.print( FORMATTER.format( record ) );
            }
            else {
                logger.log( record );
            }
        }

        @Override
        public void info( Object object )
        {
            log( Level.INFO, object, null );
        }

        @Override
        public void info( Object object, Throwable throwable )
        {
            log( Level.INFO, object, throwable );
        }

        @Override
        public void info( String fmt, Object... args )
        {
            log( Level.INFO, null, fmt, args );
        }

        @Override
        public void info( String fmt, Throwable throwable, Object... args )
        {
            log( Level.INFO, throwable, fmt, args );
        }

        @Override
        public void error( Object object )
        {
            log( Level.SEVERE, object, null );
        }

        @Override
        public void error( Object object, Throwable throwable )
        {
            log( Level.SEVERE, object, throwable );
        }

        @Override
        public void error( String fmt, Object... args )
        {
            log( Level.SEVERE, null, fmt, args );
        }

        @Override
        public void error( String fmt, Throwable throwable, Object... args )
        {
            log( Level.SEVERE, throwable, fmt, args );
        }

        @Override
        public void fatal( Object object )
        {
            error( object );
        }

        @Override
        public void fatal( Object object, Throwable throwable )
        {
            error( object, throwable );
        }

        @Override
        public void fatal( String fmt, Object... args )
        {
            error( fmt, args );
        }

        @Override
        public void fatal( String fmt, Throwable throwable, Object... args )
        {
            error( fmt, throwable, args );
        }

        @Override
        public void debug( Object object )
        {
            log( Level.FINE, object, null );
        }

        @Override
        public void debug( Object object, Throwable throwable )
        {
            log( Level.FINE, object, throwable );
        }

        @Override
        public void debug( String fmt, Object... args )
        {
            log( Level.FINE, null, fmt, args );
        }

        @Override
        public void debug( String fmt, Throwable throwable, Object... args )
        {
            log( Level.FINE, throwable, fmt, args );
        }

        @Override
        public void warn( Object object )
        {
            log( Level.WARNING, object, null );
        }

        @Override
        public void warn( Object object, Throwable throwable )
        {
            log( Level.WARNING, object, throwable );
        }

        @Override
        public void warn( String fmt, Object... args )
        {
            log( Level.WARNING, null, fmt, args );
        }

        @Override
        public void warn( String fmt, Throwable throwable, Object... args )
        {
            log( Level.WARNING, throwable, fmt, args );
        }

        @Override
        public void trace( Object object )
        {
            log( Level.FINEST, object, null );
        }

        @Override
        public void trace( Object object, Throwable throwable )
        {
            log( Level.FINEST, object, throwable );
        }

        @Override
        public void trace( String fmt, Object... args )
        {
            log( Level.FINEST, null, fmt, args );
        }

        @Override
        public void trace( String fmt, Throwable throwable, Object... args )
        {
            log( Level.FINEST, throwable, fmt, args );
        }

        @Override
        public boolean isInfoEnabled()
        {
            return logger.isLoggable( Level.INFO );
        }

        @Override
        public boolean isErrorEnabled()
        {
            return logger.isLoggable( Level.SEVERE );
        }

        @Override
        public boolean isFatalEnabled()
        {
            return isErrorEnabled();
        }

        @Override
        public boolean isDebugEnabled()
        {
            return logger.isLoggable( Level.FINE );
        }

        @Override
        public boolean isWarnEnabled()
        {
            return logger.isLoggable( Level.WARNING );
        }

        @Override
        public boolean isTraceEnabled()
        {
            return logger.isLoggable( Level.FINEST );
        }

        /**
         * Only the logger's name travels; reading it back finds the logger of that name.
         */
        @Override
        public void writeExternal( ObjectOutput out )
                throws IOException
        {
            out.writeUTF( logger.getName() );
        }

        @Override
        public void readExternal( ObjectInput in )
                throws IOException
        {
            logger = Logger.getLogger( in.readUTF() );
        }

    }

}
