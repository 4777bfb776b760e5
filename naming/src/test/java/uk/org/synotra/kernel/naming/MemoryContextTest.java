/*
 * Exercises the in-memory context directly: compound names walking subcontexts, listing, rename,
 * link resolution and the exception each misuse raises. Only the link test touches the shared root
 * and the factory property, and it restores both.
 */
package uk.org.synotra.kernel.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NotContextException;
import javax.naming.Reference;

import org.junit.Test;

public class MemoryContextTest
{

    /**
     * JUnit makes a new instance per test method, so each test starts from an empty context.
     */
    private final MemoryContext ctx = new MemoryContext();

    @Test
    public void nestedNamesGoThroughSubcontexts() throws Exception
    {
        // The empty name resolves to the context itself.
        assertSame( ctx, ctx.lookup( "" ) );
        ctx.createSubcontext( "a" );
        // A compound name creates the last part inside an existing parent, so "a" must be created
        // first; the nested context is returned.
        Context b = ctx.createSubcontext( "a/b" );
        ctx.bind( "a/b/c", "v" );
        assertEquals( "v", b.lookup( "c" ) );
        // Resolving part of the path yields a Context that resolves the rest from there.
        assertEquals( "v", ((Context) ctx.lookup( "a" )).lookup( "b/c" ) );
        // A leading slash resolves the same as the plain name, and rebind replaces the existing
        // binding.
        ctx.rebind( "/a/b/c", "w" );
        assertEquals( "w", ctx.lookup( "a/b/c" ) );

        ctx.unbind( "a/b/c" );
        // The returned subcontext is live, so an unbind made through the root shows up through it.
        assertThrows( NameNotFoundException.class, () -> b.lookup( "c" ) );
        ctx.destroySubcontext( "a/b" );
        assertThrows( NameNotFoundException.class, () -> ctx.lookup( "a/b" ) );
    }

    @Test
    public void listShowsTheNamedContext() throws Exception
    {
        ctx.createSubcontext( "a" );
        ctx.bind( "a/x", 1 );
        ctx.bind( "a/y", "2" );
        ctx.bind( "z", 3 );

        Set<String> names = new TreeSet<>();
        for( NamingEnumeration<NameClassPair> e = ctx.list( "a" ); e.hasMore(); ) {
            NameClassPair p = e.next();
            names.add( p.getName() + "=" + p.getClassName() );
        }
        // The TreeSet sorts entries, so enumeration order does not matter; the class name is that
        // of the bound object, and 1 is boxed to Integer.
        assertEquals( "[x=java.lang.Integer, y=java.lang.String]", names.toString() );
        names.clear();
        for( NamingEnumeration<NameClassPair> e = ctx.list( "" ); e.hasMore(); ) {
            names.add( e.next().getName() );
        }
        // Only direct children are listed, so "a/x" and "a/y" do not appear at the root.
        assertEquals( "[a, z]", names.toString() );

        Map<String, Object> bindings = new HashMap<>();
        for( NamingEnumeration<Binding> e = ctx.listBindings( "a" ); e.hasMore(); ) {
            Binding binding = e.next();
            bindings.put( binding.getName(), binding.getObject() );
        }
        assertEquals( Map.of( "x", 1, "y", "2" ), bindings );
    }

    @Test
    public void renameMovesTheBinding() throws Exception
    {
        ctx.createSubcontext( "a" );
        ctx.bind( "a/old", "v" );
        ctx.bind( "taken", "t" );
        // A rename can move a binding out of a subcontext into the root.
        ctx.rename( "a/old", "new" );
        assertEquals( "v", ctx.lookup( "new" ) );
        assertThrows( NameNotFoundException.class, () -> ctx.lookup( "a/old" ) );

        // Renaming onto a bound name fails and leaves both bindings unchanged.
        assertThrows( NameAlreadyBoundException.class, () -> ctx.rename( "new", "taken" ) );
        assertEquals( "v", ctx.lookup( "new" ) );
        assertEquals( "t", ctx.lookup( "taken" ) );
    }

    @Test
    public void linksResolveRelativeToTheirContextOrFromTheInitialContext() throws Exception
    {
        ctx.createSubcontext( "a" );
        ctx.bind( "a/target", "inner" );
        ctx.bind( "target", "outer" );
        // A link name starting with "." resolves against the context holding the link, giving
        // "inner" rather than "outer".
        LinkRef relative = new LinkRef( ".target" );
        ctx.bind( "a/link", relative );
        assertEquals( "inner", ctx.lookup( "a/link" ) );
        // lookupLink returns the LinkRef itself instead of following it.
        assertSame( relative, ctx.lookupLink( "a/link" ) );

        Context root = new MemoryContextFactory().getInitialContext( null );
        root.bind( "linkTest", "absolute" );
        // A link name without a leading dot goes through InitialContext, which needs this
        // property; the finally block restores the shared root.
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, MemoryContextFactory.class.getName() );
        try {
            ctx.bind( "link", new LinkRef( "linkTest" ) );
            assertEquals( "absolute", ctx.lookup( "link" ) );
        }
        finally {
            System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
            root.unbind( "linkTest" );
        }
    }

    /**
     * The timeout makes the test fail rather than hang if a lookup never returns.
     */
    @Test( timeout = 10000 )
    public void errors() throws Exception
    {
        ctx.bind( "x", "v" );
        assertThrows( NameAlreadyBoundException.class, () -> ctx.bind( "x", "w" ) );
        assertEquals( "v", ctx.lookup( "x" ) );
        assertThrows( NameNotFoundException.class, () -> ctx.lookup( "missing" ) );
        // Walking through a binding that is not a context raises NotContextException, not
        // NameNotFoundException.
        assertThrows( NotContextException.class, () -> ctx.lookup( "x/y" ) );
        assertThrows( NotContextException.class, () -> ctx.bind( "x/y", "w" ) );
        assertThrows( NotContextException.class, () -> ctx.list( "x" ) );
        assertThrows( NotContextException.class, () -> ctx.destroySubcontext( "x" ) );
        // The empty name denotes the context itself, so it cannot be bound.
        assertThrows( InvalidNameException.class, () -> ctx.bind( "", "w" ) );
        // A Reference that no factory resolves is no context
        ctx.bind( "ref", new Reference( Context.class.getName() ) );
        assertThrows( NotContextException.class, () -> ctx.lookup( "ref/y" ) );
    }
}
