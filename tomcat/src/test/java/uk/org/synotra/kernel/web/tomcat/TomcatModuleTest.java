/*
 * Starts one Tomcat module for the whole class on a free loopback port, from a temporary home
 * holding a webserver.xml and one WAR. The tests then check over HTTP that the WAR's file is
 * served, and check through the container's realm which roles a user is granted. The static fields
 * hold the module and port that the tests and the closing stop share.
 */
package uk.org.synotra.kernel.web.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.Realm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Tomcat module run as the kernel runs it, on a loopback port, with a realm of one user. It is started once: the
 * Tomcat of a JVM keeps the base directory it started with.
 */
public class TomcatModuleTest
{

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static TomcatModule module;
    private static int port;

    @BeforeClass
    public static void start()
            throws Throwable
    {
        // Port 0 lets the system pick a free loopback port. The socket is closed at once so that
        // the module's connector can bind that port.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = socket.getLocalPort();
        }
        File etc = home.newFolder( "etc" );
        // The single serverPort names one bind address, so one connector is made, on loopback.
        // Alice has manager enabled and admin disabled, which the realm test relies on.
        Files.write( new File( etc, "webserver.xml" ).toPath(),
                     ( "<configuration xmlns=\"http://synotra.org/ns/kernel/web/configuration\">"
                       + "<serverPort port=\"" + port + "\" protocol=\"http\"><bindAddress>127.0.0.1</bindAddress>"
                       + "</serverPort><users><user name=\"alice\" password=\"secret\"><role>manager</role>"
                       + "<role disabled=\"true\">admin</role></user></users></configuration>" )
                             .getBytes( StandardCharsets.UTF_8 ) );
        // The directory lib/app matches the application name set below. site.war gives the context
        // path /site that the first test requests.
        File webapps = home.newFolder( "lib", "app", "webapps" );
        try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( new File( webapps, "site.war" ) ) ) ) {
            zip.putNextEntry( new ZipEntry( "index.html" ) );
            zip.write( "<p>hello</p>".getBytes( StandardCharsets.UTF_8 ) );
        }

        // The directories must be set before created(), which reads webserver.xml from the config
        // directory. The calls then follow the module life cycle: created, parseArgs, start
        // (build, deploy, add connectors) and started (start the server).
        module = new TomcatModule();
        module.setHomeDirectory( home.getRoot() );
        module.setLibDirectory( new File( home.getRoot(), "lib" ) );
        module.setConfigDirectory( etc );
        module.setDataDirectory( new File( home.getRoot(), "data" ) );
        module.setWorkDirectory( new File( home.getRoot(), "work" ) );
        module.setApplicationName( "app" );
        module.setClassLoader( Thread.currentThread().getContextClassLoader() );
        module.created();
        module.parseArgs();
        module.start();
        module.started();
    }

    @AfterClass
    public static void stop()
    {
        module.stop();
    }

    @Test
    public void servesStaticFileOfDeployedWar()
            throws Exception
    {
        // The path is the context path /site followed by the name of the WAR's entry.
        try( InputStream in = new URL( "http://127.0.0.1:" + port + "/site/index.html" ).openStream() ) {
            assertEquals( "<p>hello</p>", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    @Test
    public void realmGrantsEnabledRolesOfKnownUsers()
            throws Exception
    {
        Realm realm = module.getFactory().getContainer().getRealm();
        Principal alice = realm.authenticate( "alice", "secret" );
        assertTrue( realm.hasRole( alice, "manager" ) );
        assertFalse( realm.hasRole( alice, "admin" ) );
        assertNull( realm.authenticate( "bob", "secret" ) );
    }

}
