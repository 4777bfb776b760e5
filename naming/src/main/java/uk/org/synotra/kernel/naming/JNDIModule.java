/*
 * When started, this Module service points the JVM-wide initial context factory property at
 * MemoryContextFactory, so later InitialContext calls that set no factory of their own get the
 * in-memory root; stop leaves the property set.
 */
package uk.org.synotra.kernel.naming;

import javax.naming.Context;

import uk.org.synotra.annotations.Service;
import uk.org.synotra.kernel.module.AbstractModule;
import uk.org.synotra.kernel.module.Module;

@Service(Module.class)
public class JNDIModule
        extends AbstractModule
{

    @Override
    public int getBootPriority()
    {
        return 50;
    }

    @Override
    public void start() throws Throwable
    {
        // Ensure that our naming context uses our context
        System.setProperty (Context.INITIAL_CONTEXT_FACTORY,
                            MemoryContextFactory.class.getName ());
    }

    @Override
    public void stop()
    {
    }

}
