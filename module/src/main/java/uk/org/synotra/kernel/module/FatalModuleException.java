/*
 * A ModuleException subtype with no state of its own; each constructor forwards its arguments to
 * the matching ModuleException constructor, so the variants taking args build their message with
 * String.format.
 */
package uk.org.synotra.kernel.module;

/**
 * A {@link ModuleException} that is fatal.
 */
public class FatalModuleException
        extends ModuleException
{

    private static final long serialVersionUID = -4212422191664785894L;

    public FatalModuleException()
    {
    }

    public FatalModuleException( String msg )
    {
        super( msg );
    }

    public FatalModuleException( String msg,
                                 Exception cause )
    {
        super( msg, cause );
    }

    public FatalModuleException( Exception cause )
    {
        super( cause );
    }

    /**
     * msg is a format string: "bad %s" with args "x" yields the message "bad x".
     */
    public FatalModuleException( String msg,
                                 Exception cause,
                                 Object... args )
    {
        super( msg, cause, args );
    }

    public FatalModuleException( String msg,
                                 Object... args )
    {
        super( msg, args );
    }

}
