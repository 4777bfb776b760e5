/*
 * Module that owns the Spring kernel: created() builds a SpringKernel around this module, which
 * supplies its directories, application name, arguments and start date. The later start, started
 * and stop callbacks are passed straight on to that kernel, and module events are only logged at
 * debug level.
 */
package uk.org.synotra.kernel;

import uk.org.synotra.annotations.Service;
import uk.org.synotra.kernel.module.AbstractModule;
import uk.org.synotra.kernel.module.Module;
import uk.org.synotra.kernel.module.ModuleEvent;
import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

@Service( Module.class )
public class KernelFactory
        extends AbstractModule
{

    /**
     * Lets us log messages early in the startup.
     */
    private Log log = LogFactory.getLog( Kernel.class );
    /**
     * The kernel
     */
    private SpringKernel kernel;

    @Override
    public int getBootPriority() {
        return 100;
    }

    @Override
    public void created()
            throws Throwable {
        // The kernel exists only from here on, so start, started and stop must not be called
        // before created().
        kernel = new SpringKernel( this );
        kernel.created();
    }

    @Override
    public void start()
            throws Throwable {
        kernel.start();
    }

    @Override
    public void started()
            throws Throwable {
        kernel.started();
    }

    @Override
    public void stop() {
        kernel.stop();
    }

    @Override
    public <T> void handleModuleEvent( ModuleEvent<T> event ) {
        log.debug( "ModuleEvent %s %s %s",
                   event.getEventType(),
                   event.getModuleName(),
                   event.getData() );
    }

}
