/*
 * Runs JettyModule against a throwaway home directory and checks it over HTTP: a plain WAR serves
 * its file, a WAR mapped to the kernel's servlet container answers with the application name, and
 * an https port without a keystore is refused. start writes etc/webserver.xml with one serverPort
 * and a one-entry WAR under lib/JettyModuleTest/webapps, sets the module's directories, then calls
 * created, parseArgs, start and started in that order. The @After method stops whatever module
 * start created.
 */
package uk.org.synotra.kernel.web.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import uk.org.synotra.kernel.module.ModuleConfigurationException;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

/**
 * The Jetty module run as the kernel runs it, beside a started kernel whose REST resources a deployed WAR serves.
 */
@RunWith( KernelClassRunner.class )
public class JettyModuleTest
{

    /**
     * Maps every path inside the WAR to KernelServletContainer, so the request for /rest/kernel
     * reaches a kernel REST resource instead of a static file.
     */
    private static final String REST_WEB_XML = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
            + "<servlet><servlet-name>rest</servlet-name>"
            + "<servlet-class>uk.org.synotra.kernel.rs.KernelServletContainer</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>rest</servlet-name><url-pattern>/*</url-pattern></servlet-mapping>"
            + "</web-app>";

    /**
     * A fresh home per test; newFolder fails if etc or lib already exist, so each test may call
     * start only once.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Assigned before any lifecycle call, so stop still runs when start throws part way, as in the
     * https test.
     */
    private JettyModule module;
    private int port;

    @After
    public void stop()
    {
        if( module != null ) {
            module.stop();
        }
    }

    @Test
    public void servesStaticFileOfDeployedWar()
            throws Throwable
    {
        start( "http", "site", "index.html", "<p>hello</p>" );
        assertEquals( "<p>hello</p>", get( "/site/index.html" ) );
    }

    @Test
    public void restWarAnswersApplicationName()
            throws Throwable
    {
        start( "http", "rest", "WEB-INF/web.xml", REST_WEB_XML );
        assertEquals( "JettyModuleTest", get( "/rest/kernel" ) );
    }

    @Test
    public void httpsWithoutKeystoreIsRefused()
            throws Throwable
    {
        try {
            start( "https", "site", "index.html", "" );
            fail();
        }
        catch( ModuleConfigurationException ex ) {
            assertEquals( "No keystore configured", ex.getMessage() );
        }
    }

    /**
     * Configures the module as the kernel does, with one port of the protocol and a WAR holding one file, and starts
     * it.
     */
    private void start( String protocol, String war, String entry, String content )
            throws Throwable
    {
        // Port 0 lets the system choose a free loopback port; the socket closes at the end of the
        // block so the module can bind that number.
        try( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = socket.getLocalPort();
        }
        File etc = home.newFolder( "etc" );
        Files.write( new File( etc, "webserver.xml" ).toPath(),
                     ( "<configuration xmlns=\"http://synotra.org/ns/kernel/web/configuration\">"
                       + "<serverPort port=\"" + port + "\" protocol=\"" + protocol + "\"/></configuration>" )
                             .getBytes( StandardCharsets.UTF_8 ) );
        // The middle folder matches the application name set below.
        File webapps = home.newFolder( "lib", "JettyModuleTest", "webapps" );
        try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( new File( webapps, war + ".war" ) ) ) ) {
            zip.putNextEntry( new ZipEntry( entry ) );
            zip.write( content.getBytes( StandardCharsets.UTF_8 ) );
        }

        module = new JettyModule();
        module.setHomeDirectory( home.getRoot() );
        module.setLibDirectory( new File( home.getRoot(), "lib" ) );
        module.setConfigDirectory( etc );
        module.setDataDirectory( new File( home.getRoot(), "data" ) );
        module.setWorkDirectory( new File( home.getRoot(), "work" ) );
        module.setApplicationName( "JettyModuleTest" );
        module.setClassLoader( Thread.currentThread().getContextClassLoader() );
        // The lifecycle calls follow the setters; the https case expects one of them to throw
        // ModuleConfigurationException.
        module.created();
        module.parseArgs();
        module.start();
        module.started();
    }

    private String get( String path )
            throws Exception
    {
        try( InputStream in = new URL( "http://127.0.0.1:" + port + path ).openStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

}
