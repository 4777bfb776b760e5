/*
 * Adapts a Spring ApplicationContext to the JNDI Context interface, so a lookup returns the bean
 * of that name. A compound Name is flattened into a slash-separated string before the bean lookup,
 * and lookupLink takes the same path. Binding, renaming and subcontext operations throw
 * NamingException. Listings return an enumeration with no elements. Name parsing, name
 * composition, environment access, close and getNameInNamespace throw
 * UnsupportedOperationException.
 */
package uk.org.synotra.kernel.naming;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.springframework.context.ApplicationContext;

/**
 * Read only naming context that looks up beans in a Spring ApplicationContext.
 */
public class SpringContext
        implements Context
{

    /**
     * One shared message for every refused write operation.
     */
    private static final String READ_ONLY = "SpringContext is read only";
    /**
     * The single source for every lookup. No other method reads it.
     */
    private final ApplicationContext applicationContext;

    public SpringContext( final ApplicationContext applicationContext )
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object lookup( final Name name )
            throws NamingException
    {
        // Example: a Name with the components kernel, processor and jmx becomes
        // kernel/processor/jmx, the same form as the @Bean names on the processors.
        Enumeration<String> en = name.getAll();
        StringBuilder sb = new StringBuilder();
        while( en.hasMoreElements() ) {
            sb.append( en.nextElement() ).append( '/' );
        }
        // Removes the slash after the last component. An empty Name leaves the builder empty, so
        // the empty string is looked up.
        if( sb.length() > 0 ) {
            sb.setLength( sb.length() - 1 );
        }

        return lookup( sb.toString() );
    }

    @Override
    public Object lookup( final String name )
            throws NamingException
    {
        // An unknown name makes getBean throw a Spring runtime exception, which propagates as it
        // is rather than as NamingException.
        return applicationContext.getBean( name );
    }

    @Override
    public void bind( final Name name,
                      final Object obj )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void bind( final String name,
                      final Object obj )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rebind( final Name name,
                        final Object obj )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rebind( final String name,
                        final Object obj )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void unbind( final Name name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void unbind( final String name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rename( final Name name,
                        final Name newName )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rename( final String name,
                        final String newName )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public NamingEnumeration<NameClassPair> list( final Name name )
            throws NamingException
    {
        // The name is ignored. The result is always empty and never lists the beans in the
        // context.
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<NameClassPair> list( final String name )
            throws NamingException
    {
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<Binding> listBindings( final Name name )
            throws NamingException
    {
        // Like list, this never reports the context's beans.
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<Binding> listBindings( final String name )
            throws NamingException
    {
        return new Empty<>();
    }

    @Override
    public void destroySubcontext( final Name name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void destroySubcontext( final String name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public Context createSubcontext( final Name name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public Context createSubcontext( final String name )
            throws NamingException
    {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public Object lookupLink( final Name name )
            throws NamingException
    {
        // No link objects exist here, so a link lookup is an ordinary bean lookup.
        return lookup( name );
    }

    @Override
    public Object lookupLink( final String name )
            throws NamingException
    {
        return lookup( name );
    }

    @Override
    public NameParser getNameParser( final Name name )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public NameParser getNameParser( final String name )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Name composeName( final Name name,
                             final Name prefix )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String composeName( final String name,
                               final String prefix )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Object addToEnvironment( final String name,
                                    final Object value )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Object removeFromEnvironment( final String name )
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Hashtable<?, ?> getEnvironment()
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public void close()
            throws NamingException
    {
        // Code that closes the context in a finally block will get this exception.
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String getNameInNamespace()
            throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Enumeration that never has elements. next throws NamingException, while nextElement returns
     * null.
     */
    private class Empty<T>
            implements NamingEnumeration<T>
    {

        @Override
        public T next()
                throws NamingException
        {
            throw new NamingException( "Empty" );
        }

        @Override
        public boolean hasMore()
                throws NamingException
        {
            return false;
        }

        /**
         * Holds no resources, so there is nothing to release.
         */
        @Override
        public void close()
                throws NamingException
        {
        }

        @Override
        public boolean hasMoreElements()
        {
            return false;
        }

        @Override
        public T nextElement()
        {
            return null;
        }

    }

}
