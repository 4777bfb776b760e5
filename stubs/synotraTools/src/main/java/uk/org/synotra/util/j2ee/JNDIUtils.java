/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.j2ee;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Binds and unbinds objects through the initial context.
 */
public final class JNDIUtils
{

    private JNDIUtils()
    {
    }

    /**
     * Binds the value under the name, creating the contexts on its way that are not there yet.
     */
    public static void bind( final String name, final Object value )
            throws NamingException
    {
        Context ctx = new InitialContext();
        try {
            Name n = new CompositeName( name );
            for( int i = 1; i < n.size(); i++ ) {
                Name prefix = n.getPrefix( i );
                try {
                    ctx.lookup( prefix );
                }
                catch( NameNotFoundException ex ) {
                    ctx.createSubcontext( prefix );
                }
            }
            ctx.bind( n, value );
        }
        finally {
            ctx.close();
        }
    }

    public static void unbind( final String name )
            throws NamingException
    {
        Context ctx = new InitialContext();
        try {
            ctx.unbind( name );
        }
        finally {
            ctx.close();
        }
    }

}
