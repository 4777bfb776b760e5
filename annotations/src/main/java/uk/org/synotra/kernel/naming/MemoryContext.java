/*
 * Keeps a JNDI namespace in a HashMap keyed by single name components, guarded by the read and
 * write locks of the superclass. For a name with more than one component, the first component is
 * resolved here and its stored object is turned into a Context, resolving References through
 * NamingManager. The rest of the name is then handed to that context, so nested MemoryContexts
 * form a tree. lookup follows LinkRefs, either relative to this context or through a fresh
 * InitialContext, while lookupLink does not. Listings walk a snapshot of the keys, and the
 * environment table is held and handed out as the same object it was given.
 */
package uk.org.synotra.kernel.naming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

import uk.org.synotra.util.collections.ConcurrencySupport;

/**
 * A basic implementation of a JNDI Context held in memory.
 */
public class MemoryContext
    extends ConcurrencySupport
    implements Context
{

    /**
     * Parses every string as a CompositeName, so '/' separates components and no syntax of an
     * underlying naming system is applied.
     */
    private static final NameParser defaultNameParser = new NameParser()
    {
        @Override
        public Name parse( String name )
            throws NamingException
        {
            return new CompositeName( name );
        }

    };
    /**
     * Holds only direct children. Each key is one name component, and each value is a plain
     * object, a Reference (including one taken from a Referenceable) or a nested context.
     */
    private final Map<String, Object> bindings = new HashMap<>();
    /**
     * The table passed in is kept as is. addToEnvironment and removeFromEnvironment therefore
     * change the caller's table, and getEnvironment returns it live. It is also passed to
     * NamingManager and to InitialContext for external links.
     */
    private final Hashtable<String, Object> env;

    public MemoryContext()
    {
        // Each context made this way, including those from createSubcontext, gets its own empty
        // environment rather than its parent's.
        this( new Hashtable<String, Object>() );
    }

    public MemoryContext( Hashtable<String, Object> env )
    {
        this.env = env;
    }

    /**
     * Drops leading empty components, which a leading '/' produces: '/a/b' parses to ['', 'a',
     * 'b'] and becomes ['a', 'b']. Empty components later in the name are kept. With notEmpty set,
     * a name that is empty after trimming is rejected, as bind, unbind, rename and
     * destroySubcontext require.
     */
    private static Name trimName( Name n, boolean notEmpty )
        throws NamingException
    {
        while ( !n.isEmpty() && n.get( 0 ).length() == 0 ) {
            n = n.getSuffix( 1 );
        }
        if ( notEmpty && n.isEmpty() ) {
            throw new InvalidNameException( "Name cannot be empty" );
        }
        return n;
    }

    /**
     * The lock covers only this one map access, so a get followed by a put elsewhere is not atomic
     * as a pair.
     */
    private Object get( String n )
    {
        readLock().lock();
        try {
            return bindings.get( n );
        }
        finally {
            readLock().unlock();
        }
    }

    private Object put( String n, Object o, boolean overwrite )
        throws NamingException
    {
        writeLock().lock();
        try {
            // The check and the store happen under one write lock, so two concurrent binds of the
            // same name cannot both succeed. With overwrite set, the previous value is replaced
            // and returned.
            if ( !overwrite && bindings.containsKey( n ) ) {
                throw new NameAlreadyBoundException( n + " already bound, use rebind instead" );
            }
            return bindings.put( n, o );
        }
        finally {
            writeLock().unlock();
        }
    }

    private Object remove( String n )
    {
        writeLock().lock();
        try {
            return bindings.remove( n );
        }
        finally {
            writeLock().unlock();
        }
    }

    @Override
    public Object lookup( Name nm )
        throws NamingException
    {
        return lookupImpl( nm, true );
    }

    /**
     * The link flag decides how a LinkRef in the last component is handled: lookup follows it, and
     * lookupLink sends it down the Reference path. An empty name yields this context itself. If
     * the first component of a longer name is missing, parseContext receives null and throws
     * NotContextException.
     */
    private Object lookupImpl( Name nm, boolean link )
        throws NamingException
    {
        nm = trimName( nm, false );
        if ( nm.isEmpty() ) {
            return this;
        }
        else {
            String s = nm.get( 0 );
            Object obj = get( s );
            if ( nm.size() > 1 ) {
                return parseContext( s, nm, obj, link, true );
            }
            else {
                return parseValue( s, nm, obj, link );
            }
        }
    }

    /**
     * Resolves References repeatedly until a non-Reference remains, or one that no factory resolves. Factory errors become
     * NamingException keeping only the message. With lookup false, the resolved object is returned
     * for the caller to check it is a Context. A nested MemoryContext is called directly so the
     * link flag carries through; other contexts get a plain lookup.
     */
    private Object parseContext( String s, Name nm, Object obj, boolean link, boolean lookup )
        throws NamingException
    {
        Object previous = null;
        while ( obj instanceof Reference && obj != previous ) {
            previous = obj;
            try {
                obj = NamingManager.getObjectInstance( obj, nm, this, env );
            }
            catch ( Exception ex ) {
                throw new NamingException( ex.getMessage() );
            }
        }
        // Callers other than lookupImpl pass lookup false and do the Context check themselves,
        // because they must call bind, unbind, list and so on on the resolved context rather than
        // lookup.
        if ( lookup ) {
            if ( nm.size() > 1 ) {
                if ( obj instanceof MemoryContext ) {
                    return MemoryContext.class.cast( obj ).lookupImpl( nm.getSuffix( 1 ), link );
                }
                else if ( obj instanceof Context ) {
                    return Context.class.cast( obj ).lookup( nm.getSuffix( 1 ) );
                }
                else {
                    throw new NotContextException( s + " is not a subcontext" );
                }
            }
        }
        return obj;
    }

    private Object parseValue( String s, Name nm, Object obj, boolean link )
        throws NamingException
    {
        // A name bound to null is reported as not found, the same as a name that was never bound.
        if ( obj == null ) {
            throw new NameNotFoundException( s + " not found" );
        }
        else if ( obj instanceof LinkRef && link ) {
            String linkName = LinkRef.class.cast( obj ).getLinkName();
            // A link name starting with '.' is resolved from this context with the dot removed, so
            // '.a/b' looks up 'a/b' here and follows further links. Any other link name goes to a
            // new InitialContext built with this context's environment.
            if ( linkName.startsWith( "." ) ) {
                return lookup( linkName.substring( 1 ) );
            }
            else {
                return new InitialContext( env ).lookup( linkName );
            }
        }
        else if ( obj instanceof Reference ) {
            try {
                return NamingManager.getObjectInstance( obj, nm, this, env );
            }
            catch ( Exception ex ) {
                throw new NamingException( ex.getMessage() );
            }
        }
        else {
            return obj;
        }
    }

    @Override
    public Object lookup( String string )
        throws NamingException
    {
        return lookup( new CompositeName( string ) );
    }

    @Override
    public void bind( Name nm, Object o )
        throws NamingException
    {
        bindImpl( nm, o, false );
    }

    private void bindImpl( Name nm, Object o, boolean rebind )
        throws NamingException
    {
        // Intermediate contexts are never created. Every component before the last must already
        // resolve to a Context, otherwise NotContextException is thrown.
        nm = trimName( nm, true );
        String s = nm.get( 0 );
        if ( nm.size() > 1 ) {
            // Reads the raw binding and resolves any References. lookup is false so that this
            // method, not parseContext, performs the bind or rebind on the resolved context.
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( !(obj instanceof Context) ) {
                throw new NotContextException( s + " is not a subcontext" );
            }
            else {
                if ( rebind ) {
                    Context.class.cast( obj ).rebind( nm.getSuffix( 1 ), o );
                }
                else {
                    Context.class.cast( obj ).bind( nm.getSuffix( 1 ), o );
                }
            }
        }
        else if ( o instanceof Referenceable ) {
            // A Referenceable is stored as its Reference, so a later lookup rebuilds the object
            // through NamingManager instead of returning the original instance.
            put( s, Referenceable.class.cast( o ).getReference(), rebind );
        }
        else {
            put( s, o, rebind );
        }
    }

    @Override
    public void bind( String s, Object o )
        throws NamingException
    {
        bind( new CompositeName( s ), o );
    }

    @Override
    public void rebind( Name nm, Object o )
        throws NamingException
    {
        bindImpl( nm, o, true );
    }

    @Override
    public void rebind( String s, Object o )
        throws NamingException
    {
        rebind( new CompositeName( s ), o );
    }

    @Override
    public void unbind( Name nm )
        throws NamingException
    {
        nm = trimName( nm, true );
        String s = nm.get( 0 );
        if ( nm.size() > 1 ) {
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( !(obj instanceof Context) ) {
                throw new NotContextException( s + " is not a subcontext" );
            }
            else {
                Context.class.cast( obj ).unbind( nm.getSuffix( 1 ) );
            }
        }
        else {
            // Unbinding a name that is not bound is accepted without error, because remove just
            // returns null.
            remove( s );
        }
    }

    @Override
    public void unbind( String s )
        throws NamingException
    {
        unbind( new CompositeName( s ) );
    }

    @Override
    public void rename( Name oldName, Name newName )
        throws NamingException
    {
        // Trimming both names first makes an empty name fail before anything is changed.
        oldName = trimName( oldName, true );
        newName = trimName( newName, true );
        // The new binding is made before the old one is removed. If newName is already bound, bind
        // throws and oldName stays in place. lookupLink stops a LinkRef from being followed to its
        // target, but References still pass once through NamingManager before being rebound.
        bind( newName, lookupLink( oldName ) );
        unbind( oldName );
    }

    @Override
    public void rename( String oldName, String newName )
        throws NamingException
    {
        rename( new CompositeName( oldName ), new CompositeName( newName ) );
    }

    @Override
    public NamingEnumeration<NameClassPair> list( Name nm )
        throws NamingException
    {
        // The named context is listed; the empty name lists this one.
        nm = trimName( nm, false );
        if ( !nm.isEmpty() ) {
            String s = nm.get( 0 );
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( !(obj instanceof Context) ) {
                throw new NotContextException( s + " is not a subcontext" );
            }
            else {
                return Context.class.cast( obj ).list( nm.getSuffix( 1 ) );
            }
        }
        // The class name is that of the stored object, so a Reference entry reports the Reference
        // class rather than the class it would resolve to. The true argument marks the name as
        // relative to this context.
        return new AbstractEnumeration<NameClassPair>()
        {
            @Override
            protected NameClassPair create( String key, Object object )
            {
                return new NameClassPair( key, object.getClass().getName(), true );
            }
        };
    }

    @Override
    public NamingEnumeration<NameClassPair> list( String string )
        throws NamingException
    {
        return list( new CompositeName( string ) );
    }

    @Override
    public NamingEnumeration<Binding> listBindings( Name nm )
        throws NamingException
    {
        // The named context is listed; the empty name lists this one.
        nm = trimName( nm, false );
        if ( !nm.isEmpty() ) {
            String s = nm.get( 0 );
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( !(obj instanceof Context) ) {
                throw new NotContextException( s + " is not a subcontext" );
            }
            else {
                return Context.class.cast( obj ).listBindings( nm.getSuffix( 1 ) );
            }
        }
        // Bindings carry the stored objects unresolved, so References appear here as References,
        // unlike with lookup.
        return new AbstractEnumeration<Binding>()
        {
            @Override
            protected Binding create( String name, Object object )
            {
                return new Binding( name, object );
            }
        };
    }

    @Override
    public NamingEnumeration<Binding> listBindings( String string )
        throws NamingException
    {
        return listBindings( new CompositeName( string ) );
    }

    @Override
    public void destroySubcontext( Name nm )
        throws NamingException
    {
        nm = trimName( nm, true );
        String s = nm.get( 0 );
        if ( nm.size() > 1 ) {
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( !(obj instanceof Context) ) {
                throw new NotContextException( s + " is not a subcontext" );
            }
            else {
                Context.class.cast( obj ).destroySubcontext( nm.getSuffix( 1 ) );
            }
        }
        else {
            // Checking and removing under one write lock stops another thread from rebinding the
            // name between the two steps. A missing name also gives NotContextException, because
            // null is not a Context. The removed context is neither emptied nor closed.
            writeLock().lock();
            try {
                Object obj = bindings.get( s );
                if ( !(obj instanceof Context) ) {
                    throw new NotContextException( s + " is not a subcontext" );
                }
                else {
                    bindings.remove( s );
                }
            }
            finally {
                writeLock().unlock();
            }
        }
    }

    @Override
    public void destroySubcontext( String string )
        throws NamingException
    {
        destroySubcontext( new CompositeName( string ) );
    }

    @Override
    public Context createSubcontext( Name nm )
        throws NamingException
    {
        // The new context gets an empty environment of its own, not this context's.
        MemoryContext ctx = new MemoryContext();
        // The usual bind rules apply: an existing name throws NameAlreadyBoundException, and every
        // intermediate component must already be a context.
        bind( nm, ctx );
        return ctx;
    }

    @Override
    public Context createSubcontext( String string )
        throws NamingException
    {
        return createSubcontext( new CompositeName( string ) );
    }

    @Override
    public Object lookupLink( Name nm )
        throws NamingException
    {
        return lookupImpl( nm, false );
    }

    @Override
    public Object lookupLink( String string )
        throws NamingException
    {
        return lookupLink( new CompositeName( string ) );
    }

    @Override
    public NameParser getNameParser( Name nm )
        throws NamingException
    {
        nm = trimName( nm, false );
        // A name of zero or one component is served by this context's parser, without checking
        // that the component exists or is a context. Only names of two or more components, such as
        // 'a/b', are handed down to the context bound at 'a'.
        if ( nm.size() > 1 ) {
            String s = nm.get( 0 );
            Object obj = parseContext( s, nm, get( s ), true, false );
            if ( obj instanceof Context ) {
                return Context.class.cast( obj ).getNameParser( nm.getSuffix( 1 ) );
            }
            else {
                throw new NotContextException( s + " is not a subcontext" );
            }
        }
        else {
            // The MemoryContext does not use any special parsing logic,
            // that is the job for a DNS or LDAP context.
            return defaultNameParser;
        }
    }

    @Override
    public NameParser getNameParser( String string )
        throws NamingException
    {
        return getNameParser( new CompositeName( string ) );
    }

    @Override
    public Name composeName( Name name, Name prefix )
        throws NamingException
    {
        // The result is the prefix followed by name. For example, composeName("c", "a/b") gives
        // "a/b/c". Cloning leaves prefix itself unchanged.
        return Name.class.cast( prefix.clone() ).addAll( name );
    }

    @Override
    public String composeName( String name, String prefix )
        throws NamingException
    {
        return composeName( new CompositeName( name ), new CompositeName( prefix ) ).toString();
    }

    @Override
    public Object addToEnvironment( String key, Object value )
        throws NamingException
    {
        // The change lands in the shared table, so it reaches later NamingManager and
        // InitialContext calls made from this context.
        return env.put( key, value );
    }

    @Override
    public Object removeFromEnvironment( String key )
        throws NamingException
    {
        return env.remove( key );
    }

    @Override
    public Hashtable<?, ?> getEnvironment()
        throws NamingException
    {
        return env;
    }

    @Override
    public void close()
        throws NamingException
    {
        // Ignored
    }

    @Override
    public String getNameInNamespace()
        throws NamingException
    {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Base for both listings. The keys are snapshotted once, then each fetch reads the current
     * value for the next key and asks the subclass to wrap it. This keeps one element prefetched
     * while any remain.
     */
    private abstract class AbstractEnumeration<T>
        implements NamingEnumeration<T>
    {

        private Iterator<String> names;
        protected T next;
        protected boolean hasNext;

        public AbstractEnumeration()
        {
            // A copy of the key set, taken under the read lock, so later binds or unbinds cannot
            // disturb the iteration.
            readLock().lock();
            try {
                names = new HashSet<>( bindings.keySet() ).iterator();
            }
            finally {
                readLock().unlock();
            }
            // Prefetching in the constructor lets hasMore give the right answer before the first
            // call to next.
            fetch();
        }

        protected abstract T create( String name, Object obj );

        protected void fetch()
        {
            while ( hasNextName() ) {
                String s = nextName();
                Object obj = get( s );
                // Keys unbound since the snapshot, or bound to null, read as null and are skipped,
                // so a listing can be shorter than the snapshot.
                if ( obj != null ) {
                    next = create( s, obj );
                    hasNext = true;
                    return;
                }
            }
            next = null;
            hasNext = false;
        }

        protected final boolean hasNextName()
        {
            return names.hasNext();
        }

        protected final String nextName()
        {
            return names.next();
        }

        @Override
        public void close()
            throws NamingException
        {
            names = null;
        }

        @Override
        public T next()
            throws NoSuchElementException
        {
            // next reads only the prefetched element, and a null value there means the enumeration
            // is exhausted.
            if ( next == null ) {
                throw new NoSuchElementException( "No more elements in enumeration" );
            }
            // The finally block prefetches the following element after the current one has been
            // chosen for return. After each next, hasMore therefore reports whether another
            // element follows.
            try {
                return next;
            }
            finally {
                fetch();
            }
        }

        @Override
        public boolean hasMore()
            throws NamingException
        {
            return hasNext;
        }

        @Override
        public boolean hasMoreElements()
        {
            return hasNext;
        }

        @Override
        public T nextElement()
        {
            return next();
        }

    }

}
