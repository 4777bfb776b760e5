/*
 * Checks that LoggingFacade passes its Object overloads on to a Maven Log as plain text. The test
 * builds a recording Log, calls each overload once, and compares the recorded calls in order.
 */
package uk.org.synotra.kernel.maven;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.logging.Log;
import org.junit.Test;

public class LoggingFacadeTest
{

    @Test
    public void objectOverloadsLogTheirText()
    {
        List<String> logged = new ArrayList<>();
        // Each Log call is recorded as its method name followed by its argument list, so "info
        // [100%]" means info received the single argument 100%.
        Log log = (Log) Proxy.newProxyInstance( Log.class.getClassLoader(), new Class<?>[]{ Log.class }, ( proxy, method, args ) -> {
            logged.add( method.getName() + " " + Arrays.asList( args ) );
            return null;
        } );
        LoggingFacade facade = new LoggingFacade( log );
        Object text = "100%";
        Exception ex = new Exception( "cause" );

        facade.info( text );
        facade.warn( text, ex );
        facade.debug( text );
        facade.error( text );
        facade.fatal( text, ex );

        // The text arrives unchanged, percent sign included. There is no fatal entry: fatal
        // reaches the Log as error, with the same text and exception.
        assertEquals( Arrays.asList( "info [100%]", "warn [100%, java.lang.Exception: cause]", "debug [100%]", "error [100%]",
                                     "error [100%, java.lang.Exception: cause]" ), logged );
    }

}
