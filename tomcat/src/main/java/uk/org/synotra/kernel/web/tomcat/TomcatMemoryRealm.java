/*
 * Builds an in-memory Tomcat realm from the users listed in the configuration. The constructor
 * turns each configured user into a principal that holds the user's name, password and the roles
 * not marked disabled, and it also keeps the user record. Tomcat's RealmBase then calls the three
 * overrides to look up the realm name, a password or a principal by user name. Unknown names yield
 * null.
 */
package uk.org.synotra.kernel.web.tomcat;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.synotra.ns.kernel.web.configuration.Configuration;
import org.synotra.ns.kernel.web.configuration.Role;
import org.synotra.ns.kernel.web.configuration.User;
import org.synotra.ns.kernel.web.configuration.Users;

/**
 * Memory Realm for Tomcat. This class reads its users and their enabled roles from the configuration.
 */
public class TomcatMemoryRealm
    extends RealmBase
{

    private static final String NAME = "TomcatMemoryRealm";

    /**
     * Both maps are keyed by user name, so a later user with the same name replaces an earlier one
     * in each map.
     */
    private Map<String, GenericPrincipal> principals;
    private Map<String, User> users;

    public TomcatMemoryRealm( Configuration config )
    {
        this.principals = new HashMap<String, GenericPrincipal>();
        this.users = new HashMap<String, User>();

        Users usersConfig = config.getUsers();
        // With no users section the realm stays empty and every lookup returns null.
        if( usersConfig != null )
        {
            for( User user : usersConfig.getUser() )
            {
                List<String> roles = null;
                // A user with no roles shares an immutable empty list. Otherwise only enabled
                // roles are kept, so a user whose roles are all disabled gets an empty list of its
                // own.
                if( user.getRole().isEmpty() )
                {
                    roles = Collections.emptyList();
                }
                else
                {
                    roles = new ArrayList<String>();
                    for( Role role : user.getRole() )
                    {
                        // Comparing against Boolean.TRUE treats a null or false flag as enabled,
                        // so only an explicit true drops the role.
                        if( !Boolean.TRUE.equals( role.isDisabled() ) )
                        {
                            roles.add( role.getValue() );
                        }
                    }
                }

                String name = user.getName();
                principals.put( name,
                                new GenericPrincipal( this, name, user.getPassword(), roles ) );

                users.put( name, user );
            }
        }
    }

    @Override
    protected String getName()
    {
        return NAME;
    }

    @Override
    protected String getPassword( String username )
    {
        User user = users.get( username );
        return user == null ? null : user.getPassword();
    }

    @Override
    protected Principal getPrincipal( String username )
    {
        return principals.get( username );
    }

}
