package uk.org.synotra.kernel.manager.web;

import uk.org.synotra.util.http.ResourceHandler;

/**
 * Delivers the manager's static resources from the "resources" location.
 *
 */
public class ManagerResources
        extends ResourceHandler
{

    public ManagerResources()
    {
        super( "resources" );
    }
}
