/*
 * Answers HTTP GET requests on /kernel with the application name held by the shared Kernel
 * instance, as plain text.
 */
package uk.org.synotra.kernel.rs.jmx;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.annotations.ServiceBean;

/**
 * RESTful services to the Kernel
 */
@ServiceBean( name = "kernel/rest/kernel" )
@Path( "/kernel" )
public class KernelRS
{

    @GET
    @Produces( "text/plain" )
    public String getApplicationName()
    {
        // Looked up from the Kernel singleton on each request; this class keeps no state of its
        // own.
        return Kernel.getInstance().getApplicationName();
    }
}
