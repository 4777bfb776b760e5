/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.logging;

/**
 * Base class that gives its subclasses a log named after their class.
 */
public abstract class LogSupport
{

    private transient Log log;

    protected LogSupport()
    {
    }

    public final Log getLog()
    {
        if( log == null ) {
            log = LogFactory.getLog( getClass() );
        }
        return log;
    }

}
