/*
 * Exposes beans of a Spring ApplicationContext through the javax.naming Context interface. A Name
 * lookup is flattened into one slash-joined string and handed to the String lookup, which asks the
 * application context for the bean of that name; both lookupLink overloads take the same path.
 * Calls that would change bindings throw a checked NamingException carrying one shared message.
 * Name parsing, name composition, environment access, close and getNameInNamespace throw the
 * unchecked UnsupportedOperationException instead. The only state is the application context given
 * to the constructor, which never changes afterwards.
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
 * Read-only JNDI view of a Spring ApplicationContext, where names are bean names. Every mutating
 * call throws NamingException, and listing always returns an empty enumeration.
 */
public class SpringContext implements Context {
    /**
     * One message shared by every binding, renaming and subcontext call, so all of them fail with
     * the same text.
     */
    private static final String READ_ONLY = "SpringContext is read only";

    /**
     * Receives every lookup; it is set once in the constructor and no method here replaces it.
     */
    private final ApplicationContext applicationContext;

    /**
     * The context is stored as given and is not checked here, so a null one only shows up on the
     * first lookup.
     */
    public SpringContext( ApplicationContext applicationContext ) {
        this.applicationContext = applicationContext;
    }

    /**
     * Joins the components with '/' to form the bean name and drops the trailing separator. For
     * example, components "a" and "b" become "a/b", and an empty name becomes "".
     */
    @Override
    public Object lookup( Name name ) throws NamingException {
        // Takes the components in order, so the first component starts the bean name.
        Enumeration<String> enumeration = name.getAll();
        StringBuilder sbuf = new StringBuilder();
        while( enumeration.hasMoreElements() ) {
            // A separator goes after every component, so one component "x" first becomes "x/" and
            // is then trimmed back to "x".
            sbuf.append( enumeration.nextElement() ).append( '/' );
        }
        // The guard matters for an empty Name: with nothing appended the length is 0, and
        // setLength(-1) would throw StringIndexOutOfBoundsException.
        if( sbuf.length() > 0 )
            sbuf.setLength( sbuf.length() - 1 );
        return lookup( sbuf.toString() );
    }

    @Override
    public Object lookup( String name ) throws NamingException {
        // Delegates straight to getBean, so a missing bean surfaces as Spring's BeansException
        // rather than NameNotFoundException.
        return applicationContext.getBean( name );
    }

    @Override
    public void bind( Name name, Object obj ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void bind( String name, Object obj ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rebind( Name name, Object obj ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rebind( String name, Object obj ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void unbind( Name name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void unbind( String name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rename( Name oldName, Name newName ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void rename( String oldName, String newName ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public NamingEnumeration<NameClassPair> list( Name name ) throws NamingException {
        // A new Empty is made on each call, so nothing is shared between callers; the name
        // argument is not read.
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<NameClassPair> list( String name ) throws NamingException {
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<Binding> listBindings( Name name ) throws NamingException {
        return new Empty<>();
    }

    @Override
    public NamingEnumeration<Binding> listBindings( String name ) throws NamingException {
        return new Empty<>();
    }

    @Override
    public void destroySubcontext( Name name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public void destroySubcontext( String name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public Context createSubcontext( Name name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    @Override
    public Context createSubcontext( String name ) throws NamingException {
        throw new NamingException( READ_ONLY );
    }

    /**
     * Nothing here is stored as a link, so lookupLink behaves the same as lookup.
     */
    @Override
    public Object lookupLink( Name name ) throws NamingException {
        return lookup( name );
    }

    @Override
    public Object lookupLink( String name ) throws NamingException {
        return lookup( name );
    }

    /**
     * Unlike the binding calls, this throws an unchecked exception, so a caller that only catches
     * NamingException will not catch it.
     */
    @Override
    public NameParser getNameParser( Name name ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public NameParser getNameParser( String name ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Name composeName( Name name, Name prefix ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String composeName( String name, String prefix ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Object addToEnvironment( String propName, Object propVal ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Object removeFromEnvironment( String propName ) throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * close is not a no-op here: it throws UnsupportedOperationException like the calls above, so
     * a caller that closes contexts in a finally block gets this exception.
     */
    @Override
    public void close() throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Always empty: hasMore and hasMoreElements are false, next throws NamingException, and
     * nextElement returns null.
     */
    private class Empty<T>
            implements NamingEnumeration<T> {

        /**
         * next throws, while nextElement below returns null, so the result of running past the end
         * depends on which of the two interfaces the caller uses.
         */
        @Override
        public T next() throws NamingException {
            throw new NamingException( "Empty" );
        }

        @Override
        public boolean hasMore() throws NamingException {
            return false;
        }

        /**
         * Empty holds no resources, so there is nothing to release and close may be called any
         * number of times.
         */
        @Override
        public void close() throws NamingException {
            // NOOP
        }

        @Override
        public boolean hasMoreElements() {
            return false;
        }

        @Override
        public T nextElement() {
            return null;
        }

    }

}
