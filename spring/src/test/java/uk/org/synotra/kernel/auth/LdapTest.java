/*
 * Runs the Ldap client against an in-memory UnboundID directory server, started once for the class
 * on a free loopback port. The server has base dc=example,dc=org, an admin bind, and two people
 * under ou=people, of whom only alice has a password. The test checks that lookups fail until an
 * organizational unit is set, then reads an attribute, reads and changes a password, and expects a
 * user without a password to be reported as not found.
 */
package uk.org.synotra.kernel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapTest
{

    private static InMemoryDirectoryServer server;

    @BeforeClass
    public static void startServer()
            throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding port 0 lets the operating system pick a free loopback port; the socket is closed
        // so that the directory server can listen on that port itself.
        try( ServerSocket socket = new ServerSocket( 0, 1, loopback ) ) {
            port = socket.getLocalPort();
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( "dc=example,dc=org" );
        // Extra bind credentials let the client bind as cn=admin without a directory entry for it.
        config.addAdditionalBindCredentials( "cn=admin", "secret" );
        config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", loopback, port, null ) );
        server = new InMemoryDirectoryServer( config );
        server.add( "dn: dc=example,dc=org", "objectClass: domain", "dc: example" );
        server.add( "dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people" );
        server.add( "dn: cn=alice,ou=people,dc=example,dc=org", "objectClass: person", "cn: alice", "sn: Smith",
                    "userPassword: first" );
        server.add( "dn: cn=bob,ou=people,dc=example,dc=org", "objectClass: person", "cn: bob", "sn: Jones" );
        server.startListening();
    }

    @AfterClass
    public static void stopServer()
    {
        // true also closes client connections that are still open, not only the listener.
        server.shutDown( true );
    }

    @Test
    public void attributesAndPasswords()
            throws Exception
    {
        // The URL carries the base DN as its path and is built from the address and port the
        // server actually listens on.
        Ldap ldap = new Ldap( "ldap://" + server.getListenAddress().getHostAddress() + ":" + server.getListenPort()
                              + "/dc=example,dc=org", "cn=admin", "secret" );
        try {
            ldap.getPassword( "alice" );
            // Until setOrgUnit is called, lookups throw IllegalStateException.
            fail( "no orgUnit" );
        }
        catch( IllegalStateException ex ) {
            // orgUnit is undefined
        }

        ldap.setOrgUnit( "people" );
        assertEquals( "Smith", ldap.getCnAttributes( "alice" ).get( "sn" ).get() );
        assertEquals( "first", ldap.getPassword( "alice" ) );
        ldap.setPassword( "alice", "second" );
        // setPassword writes to the directory, so the next read sees the new value.
        assertEquals( "second", ldap.getPassword( "alice" ) );
        try {
            ldap.getPassword( "bob" );
            // bob exists but has no userPassword attribute, which the client reports as
            // NameNotFoundException.
            fail( "bob has no password" );
        }
        catch( NameNotFoundException ex ) {
            // reported as a missing user
        }
    }

}
