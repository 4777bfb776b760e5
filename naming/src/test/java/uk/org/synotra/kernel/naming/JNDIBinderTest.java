/*
 * Checks that starting the naming module sends plain InitialContext lookups to the in-memory root,
 * and that a binder publishes its value under its name only between start and stop. Each test
 * first starts a fresh module and afterwards clears the factory property.
 */
package uk.org.synotra.kernel.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs through new InitialContext(), which JNDIModule points at the shared memory root.
 */
public class JNDIBinderTest
{

    @Before
    public void startModule() throws Throwable
    {
        new JNDIModule().start();
    }

    @After
    public void clearFactory()
    {
        // Clearing the property stops tests in other classes from still resolving InitialContext
        // through the memory factory.
        System.clearProperty( Context.INITIAL_CONTEXT_FACTORY );
    }

    @Test
    public void moduleMakesInitialContextTheMemoryRoot() throws Exception
    {
        // Passes only if the factory hands back the same root object on every call, even with a
        // null environment.
        assertSame( new MemoryContextFactory().getInitialContext( null ), new InitialContext().lookup( "" ) );
    }

    @Test
    public void binderBindsOnStartAndUnbindsOnStop() throws Exception
    {
        JNDIBinder binder = new JNDIBinder();
        binder.setJndiName( "binderTest/ds/main" );
        binder.setValue( "value" );
        binder.start();
        assertEquals( "value", new InitialContext().lookup( "binderTest/ds/main" ) );
        binder.stop();
        assertThrows( NameNotFoundException.class, () -> new InitialContext().lookup( "binderTest/ds/main" ) );
    }

    @Test
    public void binderNeedsNameAndValue()
    {
        JNDIBinder binder = new JNDIBinder();
        binder.setValue( "value" );
        // The name is still unset here, so this start fails before the null value is even reached.
        assertThrows( NullPointerException.class, binder::start );
        binder.setJndiName( "binderTest/none" );
        binder.setValue( null );
        assertThrows( NullPointerException.class, binder::start );
    }
}
