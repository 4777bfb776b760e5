/*
 * Registers the manager's actions and builds its navigation menus. One shared instance is handed
 * out by the factory method and given the web context by reference. When started, it takes the
 * names Service.providerClassNames lists for ManagementAction, fetches each as a bean from the
 * kernel and reads its annotation. Each annotated bean is mounted on the web context at
 * "/menu/label". Those marked to show in the menu are also recorded in a sorted map, keyed by menu
 * name, of sorted label-to-path maps that Layout reads.
 */
package uk.org.synotra.kernel.manager;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.annotations.Bean;
import uk.org.synotra.kernel.annotations.FactoryMethod;
import uk.org.synotra.kernel.annotations.Init;
import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.kernel.annotations.management.ManagementAction;
import uk.org.synotra.kernel.manager.web.ManagerContext;
import uk.org.synotra.kernel.web.WebActionBean;
import uk.org.synotra.util.concurrent.ConcurrencySupport;
import uk.org.synotra.util.services.Service;

/**
 * Factory that provides the ManagerContext and which supports
 * {@link uk.org.synotra.kernel.annotations.management.ManagementAction} annotations.
 *
 */
@Bean(name = "managerFactory")
public class ManagerFactory
        extends ConcurrencySupport
{

    private static final ManagerFactory instance = new ManagerFactory();

    /**
     * Set through setWebContext; start calls addAction on it, so it must be set before start runs
     * or the first annotated bean fails with a NullPointerException.
     */
    private ManagerContext webContext;
    /**
     * Map of Menus, each containing Menu items and their associated paths
     */
    private Map<String, Map<String, String>> menus;

    @FactoryMethod
    public static ManagerFactory getInstance()
    {
        return instance;
    }

    @Init
    public void start()
    {
        // A fresh map on each start, so menus are listed in String order and a second start drops
        // earlier entries.
        menus = new TreeMap<String, Map<String, String>>();
        Collection<String> beanNames = Service.providerClassNames( ManagementAction.class.getName(), Thread.currentThread().getContextClassLoader() );
        for( String beanName: beanNames ) {
            WebActionBean manager = Kernel.getInstance().getBean( beanName );
            ManagementAction action = manager.getClass().getAnnotation( ManagementAction.class );
            // A bean without the annotation is logged and skipped, so the remaining beans still
            // install.
            if( action == null ) {
                getLog().error( "Unable to install ManagerBean %s as it's not annotated with @ManagementAction", beanName );
                continue;
            }

            // For example, menu "System" and label "Shutdown" give "/System/Shutdown"; the path is
            // built and mounted whether or not the item is shown in the menu.
            String path = "/" + action.menu() + "/" + action.label();
            if( action.showInMenu() ) {
                Map<String, String> menu = menus.get( action.menu() );
                if( menu == null ) {
                    menu = new TreeMap<String, String>();
                    menus.put( action.menu(), menu );
                }
                menu.put( action.label(), path );
            }
            webContext.addAction( path, manager );
        }
    }

    public Map<String, Map<String, String>> getMenus()
    {
        return menus;
    }

    public void setMenus( Map<String, Map<String, String>> menus )
    {
        this.menus = menus;
    }

    public ManagerContext getWebContext()
    {
        return webContext;
    }

    @Reference("managerContext")
    public void setWebContext( ManagerContext webContext )
    {
        this.webContext = webContext;
    }
}
