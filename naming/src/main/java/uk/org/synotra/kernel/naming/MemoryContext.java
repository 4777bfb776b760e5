/*
 * Implements a JNDI Context held entirely in memory: each instance maps the first component of a
 * name to a value, and longer names are walked one component at a time into nested contexts,
 * MemoryContext ones directly and others through the Context interface. Reads and writes of the
 * map go through the read and write locks from ConcurrencySupport. Referenceable values are stored
 * as their Reference, stored References are turned back into objects through NamingManager, and
 * LinkRef values are followed unless lookupLink is used. Names are parsed as CompositeName with
 * leading empty components dropped, so "/a" and "a" reach the same binding.
 */
package uk.org.synotra.kernel.naming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.concurrent.ThreadSafe;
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

import uk.org.synotra.annotations.ReadLock;
import uk.org.synotra.annotations.WriteLock;
import uk.org.synotra.util.concurrent.ConcurrencySupport;

/**
 * An in VM memory Context
 */
@ThreadSafe
public class MemoryContext
        extends ConcurrencySupport
        implements Context
{

    /**
     * Parser handed out for names of zero or one component; it parses every string as a
     * CompositeName, the same syntax the String overloads use.
     */
    private static final NameParser defaultNameParser = new NameParser()
    {
        @Override
        public Name parse(String name) throws NamingException
        {
            return new CompositeName (name);
        }
    };
    /**
     * Maps the first name component to the bound value; a null from get is treated as unbound by
     * lookup and is skipped by the enumerations.
     */
    private final Map<String, Object> bindings = new HashMap<String, Object> ();
    /**
     * Holds the caller's table itself, not a copy: addToEnvironment and removeFromEnvironment
     * change it, getEnvironment returns it, and it is passed to NamingManager and InitialContext
     * while references and links are resolved.
     */
    private final Hashtable<String, Object> env;

    public MemoryContext()
    {
        // createSubcontext uses this constructor, so a subcontext starts with its own empty
        // environment rather than sharing its parent's.
        this (new Hashtable<String, Object> ());
    }

    public MemoryContext(Hashtable<String, Object> env)
    {
        this.env = env;
    }

    /**
     * Drops leading empty components, which CompositeName produces for a leading slash: "/a/b"
     * parses to "", "a", "b" and comes back as "a", "b". With fail set, a name that is empty after
     * trimming is rejected with InvalidNameException; without it the empty name is returned to
     * callers that treat it as this context.
     */
    private static Name trimName(Name name,
                                 boolean fail) throws NamingException
    {
        while (!name.isEmpty () && name.get (0).length () == 0) {
            name = name.getSuffix (1);
        }
        if (fail && name.isEmpty ()) {
            throw new InvalidNameException ("Name cannot be empty");
        }
        return name;
    }

    /**
     * Each helper holds its lock for a single map call; destroySubcontext takes the write lock
     * itself where a check and a removal must happen together.
     */
    @ReadLock
    private Object get(String name)
    {
        readLock ().lock ();
        try {
            return bindings.get (name);
        } finally {
            readLock ().unlock ();
        }
    }

    /**
     * Returns the previous value. With overwrite false, an existing key, even one bound to null,
     * raises NameAlreadyBoundException inside the write lock, so two concurrent binds of one name
     * cannot both succeed.
     */
    @WriteLock
    private Object put(String name,
                       Object value,
                       boolean overwrite) throws NamingException
    {
        writeLock ().lock ();
        try {
            if (!overwrite && bindings.containsKey (name)) {
                throw new NameAlreadyBoundException (name + " already bound, use rebind instead");
            }
            return bindings.put (name,
                                 value);
        } finally {
            writeLock ().unlock ();
        }
    }

    @WriteLock
    private Object remove(String name)
    {
        writeLock ().lock ();
        try {
            // Returns the removed value or null; unbind ignores the result, so unbinding an absent
            // single-component name succeeds quietly.
            return bindings.remove (name);
        } finally {
            writeLock ().unlock ();
        }
    }

    @Override
    public Object lookup(Name name) throws NamingException
    {
        return lookupImpl (name,
                           true);
    }

    /**
     * resolveLink tells lookup from lookupLink and is carried into nested MemoryContext instances
     * so lookupLink keeps its meaning at the last component. An empty name returns this context, a
     * single component is resolved by parseValue, and a longer name has its first component
     * resolved by parseContext, which continues with the rest. For example, "a/b" reads
     * bindings["a"] and, if that is a MemoryContext, calls its lookupImpl with "b".
     */
    private Object lookupImpl(Name name,
                              boolean resolveLink) throws NamingException
    {
        name = trimName (name,
                         false);
        if (name.isEmpty ()) {
            return this;
        }
        String simple = name.get (0);
        Object value = get (simple);
        return name.size () > 1
               ? parseContext (simple,
                               name,
                               value,
                               resolveLink,
                               true)
               : parseValue (simple,
                             name,
                             value,
                             resolveLink);
    }

    private Object parseContext(String simple,
                                Name name,
                                Object value,
                                boolean resolveLink,
                                boolean lookup) throws NamingException
    {
        // Stored References, such as those saved for Referenceable values, are turned into objects
        // through NamingManager before the code tests for a context. It loops while a factory
        // still returns another Reference; one that no factory resolves stays as it is.
        Object previous = null;
        while (value instanceof Reference && value != previous) {
            previous = value;
            try {
                value = NamingManager.getObjectInstance (value,
                                                         name,
                                                         this,
                                                         env);
            } catch (Exception ex) {
                // A failure from the object factory is rethrown as a NamingException carrying only
                // the original message, without the original exception attached.
                throw new NamingException (ex.getMessage ());
            }
        }
        // lookup is true only when called from lookupImpl; bind, unbind, list and the other
        // callers pass false to get back the resolved first component and test it themselves. An
        // unbound first component arrives here as null, so it is reported as NotContextException
        // rather than NameNotFoundException.
        if (lookup && name.size () > 1) {
            if (value instanceof MemoryContext) {
                // MemoryContext targets keep the resolveLink flag through lookupImpl; other
                // Context types get a plain lookup, so lookupLink through them becomes an ordinary
                // lookup.
                return MemoryContext.class.cast (value).lookupImpl (name.getSuffix (1),
                                                                                      resolveLink);
            } else if (value instanceof Context) {
                return Context.class.cast (value).lookup (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        }
        return value;
    }

    private Object parseValue(String simple,
                              Name name,
                              Object value,
                              boolean resolveLink) throws NamingException
    {
        // Reached only for the last name component, so a missing binding here is
        // NameNotFoundException, while a missing intermediate component gives NotContextException.
        if (value == null) {
            throw new NameNotFoundException (simple + " not found");
        }
        if (value instanceof LinkRef && resolveLink) {
            String link = LinkRef.class.cast (value).getLinkName ();
            // A link beginning with a dot is relative to this context: LinkRef(".b/c") bound as
            // "a" makes lookup("a") return lookup("b/c") here. Any other link is looked up from a
            // new InitialContext built from this context's environment.
            if (link.startsWith (".")) {
                return lookup (link.substring (1));
            } else {
                return new InitialContext (env).lookup (link);
            }
        } else if (value instanceof Reference) {
            try {
                // LinkRef is a subclass of Reference, so when lookupLink turns link resolution off
                // a LinkRef also goes through NamingManager here. NamingManager returns the
                // reference itself when it finds no factory for it.
                return NamingManager.getObjectInstance (value,
                                                        name,
                                                        this,
                                                        env);
            } catch (Exception ex) {
                throw new NamingException (ex.getMessage ());
            }
        }
        return value;
    }

    @Override
    public Object lookup(String name) throws NamingException
    {
        return lookup (new CompositeName (name));
    }

    @Override
    public void bind(Name name,
                     Object value) throws NamingException
    {
        bindImpl (name,
                  value,
                  false);
    }

    /**
     * bind and rebind share this method; overwrite decides which of the two the nested context
     * receives and whether put may replace an entry. Intermediate contexts are not created, so
     * binding "a/b" when a is unbound or not a context fails with NotContextException.
     */
    private void bindImpl(Name name,
                          Object value,
                          boolean overwrite) throws NamingException
    {
        name = trimName (name,
                         true);
        String simple = name.get (0);
        if (name.size () > 1) {
            Object next = parseContext (simple,
                                        name,
                                        get (simple),
                                        true,
                                        false);
            if (next instanceof Context && overwrite) {
                Context.class.cast (next).rebind (name.getSuffix (1),
                                                              value);
            } else if (next instanceof Context) {
                Context.class.cast (next).bind (name.getSuffix (1),
                                                            value);
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        } else if (value instanceof Referenceable) {
            // Storing the Reference means a later lookup rebuilds an object through NamingManager,
            // and list reports the Reference's class rather than the value's own class.
            put (simple,
                 Referenceable.class.cast (value).getReference (),
                 overwrite);
        } else {
            put (simple,
                 value,
                 overwrite);
        }
    }

    @Override
    public void bind(String name,
                     Object value) throws NamingException
    {
        bind (new CompositeName (name),
              value);
    }

    @Override
    public void rebind(Name name,
                       Object value) throws NamingException
    {
        bindImpl (name,
                  value,
                  true);
    }

    @Override
    public void rebind(String name,
                       Object value) throws NamingException
    {
        rebind (new CompositeName (name),
                value);
    }

    @Override
    public void unbind(Name name) throws NamingException
    {
        // Only the last component is removed: a nested name must reach an existing context, but a
        // final name that is not bound raises no exception.
        name = trimName (name,
                         true);
        String simple = name.get (0);
        if (name.size () > 1) {
            Object next = parseContext (simple,
                                        name,
                                        get (simple),
                                        true,
                                        false);
            if (next instanceof Context) {
                Context.class.cast (next).unbind (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        } else {
            remove (simple);
        }
    }

    @Override
    public void unbind(String name) throws NamingException
    {
        unbind (new CompositeName (name));
    }

    @Override
    public void rename(Name oldName,
                       Name newName) throws NamingException
    {
        oldName = trimName (oldName,
                            true);
        newName = trimName (newName,
                            true);
        // The new name is bound before the old one is unbound, so a failed bind leaves the old
        // name in place; rename("a", "a") fails with NameAlreadyBoundException and keeps a.
        // lookupLink is used so that a LinkRef at the old name is not followed to its target.
        bind (newName,
              lookupLink (oldName));
        unbind (oldName);
    }

    @Override
    public void rename(String oldName,
                       String newName) throws NamingException
    {
        rename (new CompositeName (oldName),
                new CompositeName (newName));
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException
    {
        // The named context is listed, so "a" lists the names bound in a; the empty name lists
        // this context.
        name = trimName (name,
                         false);
        if (!name.isEmpty ()) {
            String simple = name.get (0);
            Object next = parseContext (simple,
                                        name,
                                        get (simple),
                                        true,
                                        false);
            if (next instanceof Context) {
                return Context.class.cast (next).list (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        }
        // Pairs are built from a snapshot of this context's names with isRelative true, and the
        // class name is that of the stored value as it sits in the map.
        return new AbstractEnumeration<NameClassPair>()
        {

            @Override
            protected NameClassPair create(String name,
                                           Object value)
            {
                return new NameClassPair (name,
                                          value.getClass ().getName (),
                                          true);
            }

        };
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException
    {
        return list (new CompositeName (name));
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException
    {
        // The named context is listed, so "a" lists the names bound in a; the empty name lists
        // this context.
        name = trimName (name,
                         false);
        if (!name.isEmpty ()) {
            String simple = name.get (0);
            Object next = parseContext (simple,
                                        name,
                                        get (simple),
                                        true,
                                        false);
            if (next instanceof Context) {
                return Context.class.cast (next).listBindings (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        }
        // Each Binding carries the stored value as it is, so References and LinkRefs are not
        // resolved here, unlike in lookup.
        return new AbstractEnumeration<Binding>()
        {

            @Override
            protected Binding create(String name,
                                     Object value)
            {
                return new Binding (name,
                                    value);
            }

        };
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException
    {
        return listBindings (new CompositeName (name));
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException
    {
        name = trimName (name,
                         true);
        String simple = name.get (0);
        if (name.size () > 1) {
            Object next = parseContext (simple,
                                        name,
                                        get (simple),
                                        true,
                                        false);
            if (next instanceof Context) {
                Context.class.cast (next).destroySubcontext (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        } else {
            // The check and the removal share one write lock, so the entry cannot be rebound
            // between them. An unbound name or a value that is not a Context is rejected with
            // NotContextException and left in place. A stored Reference is not resolved here, so
            // it cannot be destroyed this way.
            writeLock ().lock ();
            try {
                Object value = bindings.get (simple);
                if (value instanceof Context) {
                    bindings.remove (simple);
                } else {
                    throw new NotContextException (simple + " is not a subcontext");
                }
            } finally {
                writeLock ().unlock ();
            }
        }
    }

    @Override
    public void destroySubcontext(String name) throws NamingException
    {
        destroySubcontext (new CompositeName (name));
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException
    {
        // bind rejects a name already in use and needs every parent context to exist, and the new
        // context is returned only after it is bound.
        Context ctx = new MemoryContext ();
        bind (name,
              ctx);
        return ctx;
    }

    @Override
    public Context createSubcontext(String name) throws NamingException
    {
        return createSubcontext (new CompositeName (name));
    }

    @Override
    public Object lookupLink(Name name) throws NamingException
    {
        return lookupImpl (name,
                           false);
    }

    @Override
    public Object lookupLink(String name) throws NamingException
    {
        return lookupLink (new CompositeName (name));
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException
    {
        name = trimName (name,
                         false);
        // Only names of two or more components are delegated; the empty name and a single
        // component both get the shared CompositeName parser, even when that component is bound to
        // another kind of Context.
        if (name.size () > 1) {
            String simple = name.get (0);
            Object value = parseContext (simple,
                                         name,
                                         get (simple),
                                         true,
                                         false);
            if (value instanceof Context) {
                return Context.class.cast (value).getNameParser (name.getSuffix (1));
            } else {
                throw new NotContextException (simple + " is not a subcontext");
            }
        } else {
            return defaultNameParser;
        }
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException
    {
        return getNameParser (new CompositeName (name));
    }

    @Override
    public Name composeName(Name name,
                            Name prefix) throws NamingException
    {
        // addAll changes the Name it is called on, so prefix is cloned to leave the caller's
        // object untouched; prefix "x" with name "y/z" gives "x/y/z".
        return Name.class.cast (prefix.clone ()).addAll (name);
    }

    @Override
    public String composeName(String name,
                              String prefix) throws NamingException
    {
        return composeName (new CompositeName (name),
                            new CompositeName (prefix)).toString ();
    }

    @Override
    public Object addToEnvironment(String name,
                                   Object value) throws NamingException
    {
        // Changes the shared table directly, so later reference and link resolution in this
        // context sees the new entry.
        return env.put (name,
                        value);
    }

    @Override
    public Object removeFromEnvironment(String name) throws NamingException
    {
        return env.remove (name);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException
    {
        return env;
    }

    /**
     * Nothing is released, and the context and its bindings stay usable after close.
     */
    @Override
    public void close() throws NamingException
    {
    }

    @Override
    public String getNameInNamespace() throws NamingException
    {
        throw new UnsupportedOperationException ("Not supported yet.");
    }

    /**
     * Walks a copy of the names taken when the enumeration is created and reads each value live as
     * it goes. It keeps the next element prepared, so hasMore answers without moving the
     * enumeration forward.
     */
    private abstract class AbstractEnumeration<T>
            implements NamingEnumeration<T>
    {

        protected boolean hasNext;
        protected T next;
        private Iterator<String> names;

        public AbstractEnumeration()
        {
            readLock ().lock ();
            try {
                // The key set is copied under the read lock, so later binds and unbinds do not
                // disturb the iteration; names added after this point are not listed.
                names = new HashSet<String> (MemoryContext.this.bindings.keySet ()).iterator ();
            } finally {
                readLock ().unlock ();
            }
            fetch ();
        }

        protected abstract T create(String name,
                                    Object value);

        protected void fetch()
        {
            while (hasNextName ()) {
                String name = nextName ();
                // Values are read at fetch time, so a name unbound since the snapshot reads as
                // null and is skipped, while a rebound name shows its new value.
                Object value = MemoryContext.this.get (name);
                if (value != null) {
                    next = create (name,
                                   value);
                    hasNext = true;
                    return;
                }
            }
            next = null;
            hasNext = false;
        }

        protected final boolean hasNextName()
        {
            return names.hasNext ();
        }

        protected final String nextName()
        {
            return names.next ();
        }

        @Override
        public void close() throws NamingException
        {
            names = null;
        }

        @Override
        public T next() throws NoSuchElementException
        {
            // next is null once fetch has run out of names.
            if (next == null) {
                throw new NoSuchElementException ("No more elements in enumeration");
            }
            try {
                return next;
            } finally {
                // The finally block prepares the following element before the caller gets the
                // current one, so hasMore is already up to date when next returns.
                fetch ();
            }
        }

        @Override
        public boolean hasMore() throws NamingException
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
            return next ();
        }

    }
}
