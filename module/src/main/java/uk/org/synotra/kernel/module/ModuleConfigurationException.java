/*
 * A ModuleException subtype for configuration problems; each constructor passes its arguments
 * straight to the matching superclass constructor, so messages with args are formatted there.
 */
package uk.org.synotra.kernel.module;

public class ModuleConfigurationException extends ModuleException
{

    private static final long serialVersionUID = 6079941173081038078L;

    public ModuleConfigurationException()
    {
        super();
    }

    public ModuleConfigurationException( String msg )
    {
        super( msg );
    }

    public ModuleConfigurationException( String msg, Exception cause )
    {
        super( msg, cause );
    }

    /**
     * msg is formatted with args: "missing %s" and "port" give "missing port".
     */
    public ModuleConfigurationException( String msg, Exception cause,
                                         Object... args )
    {
        super( msg, cause, args );
    }

    public ModuleConfigurationException( String msg, Object... args )
    {
        super( msg, args );
    }

    public ModuleConfigurationException( Exception cause )
    {
        super( cause );
    }

}
