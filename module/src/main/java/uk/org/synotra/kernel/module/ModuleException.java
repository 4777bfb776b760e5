/*
 * Base checked exception for module failures; the constructors taking args format msg with
 * String.format, while the others pass msg and cause unchanged to Exception.
 */
package uk.org.synotra.kernel.module;

/**
 * Base exception for module failures.
 */
public class ModuleException
        extends Exception
{

    private static final long serialVersionUID = 7417246699170069412L;

    public ModuleException()
    {
    }

    public ModuleException( String msg )
    {
        super( msg );
    }

    public ModuleException( String msg, Exception cause )
    {
        super( msg, cause );
    }

    public ModuleException( Exception cause )
    {
        super( cause );
    }

    public ModuleException( String msg,
                            Exception cause,
                            Object... args )
    {
        // Formatting happens before the exception exists: "%s in %s" with "x", "y" gives "x in y";
        // a mismatched specifier such as "%d" with a String throws IllegalFormatException instead.
        super( String.format( msg, args ), cause );
    }

    public ModuleException( String msg,
                            Object... args )
    {
        super( String.format( msg, args ) );
    }

}
