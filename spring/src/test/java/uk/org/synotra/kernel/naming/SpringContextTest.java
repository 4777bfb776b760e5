/*
 * Checks that SpringContext, a JNDI context over a Spring application context, finds a bean by its
 * Spring name given either as a String or as a CompositeName, and refuses every write operation
 * with one message. The bean is registered as a singleton before refresh, so the lookup returns
 * that very object.
 */
package uk.org.synotra.kernel.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class SpringContextTest
{

    @Test
    public void lookupAndReadOnly()
            throws Exception
    {
        GenericApplicationContext app = new GenericApplicationContext();
        Object bean = new Object();
        app.getBeanFactory().registerSingleton( "kernel/processor/x", bean );
        app.refresh();
        SpringContext ctx = new SpringContext( app );
        Name name = new CompositeName( "kernel/processor/x" );
        assertSame( bean, ctx.lookup( "kernel/processor/x" ) );
        assertSame( bean, ctx.lookup( name ) );

        // Each lambda calls one write method of the context, in both the String and Name forms
        // where the test uses both; Write exists so that they can throw the checked
        // NamingException.
        Write[] writes = {
            () -> ctx.bind( "x", bean ), () -> ctx.bind( name, bean ),
            () -> ctx.rebind( "x", bean ), () -> ctx.rebind( name, bean ),
            () -> ctx.unbind( "x" ), () -> ctx.unbind( name ),
            () -> ctx.rename( "x", "y" ), () -> ctx.createSubcontext( "x" ), () -> ctx.destroySubcontext( "x" )
        };
        for( Write write : writes ) {
            try {
                write.run();
                fail( "SpringContext written" );
            }
            catch( NamingException ex ) {
                // Checking the message makes sure the exception is the read-only refusal and not
                // some other naming failure.
                assertEquals( "SpringContext is read only", ex.getMessage() );
            }
        }
    }

    private interface Write
    {

        void run()
                throws NamingException;

    }

}
