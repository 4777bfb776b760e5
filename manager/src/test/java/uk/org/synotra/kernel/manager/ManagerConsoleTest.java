/*
 * Drives the manager console of a running kernel over HTTP and checks the HTML it returns: the
 * home page and System menu, browsing and changing JMX attributes, the shutdown confirmation, a
 * static stylesheet and error codes. All requests go to BASE through request, which turns off
 * redirect following; get and read add a 200 check and decode the body. The port is picked by
 * freePort while the class initializes and published as a system property for the kernel's
 * configuration to read.
 */
package uk.org.synotra.kernel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.junit.Test;
import org.junit.runner.RunWith;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.test.junit.KernelClassRunner;

/**
 * The console's pages, requested from the httpServer of a started kernel.
 */
@RunWith(KernelClassRunner.class)
public class ManagerConsoleTest
{

    /**
     * Evaluated once at class initialization, so every test targets the same port.
     */
    private static final String BASE = "http://127.0.0.1:" + freePort() + "/manager";
    /**
     * The space is sent encoded here, while the pages write it as a literal space in their links.
     */
    private static final String JMX = "/System/JMX%20Console";

    /**
     * Each test's kernel binds this port, read from the system property by the test configuration.
     */
    private static int freePort()
    {
        // Port 0 lets the system pick a free port; the socket closes at the end of the block,
        // freeing it before the kernel binds it.
        try( ServerSocket socket = new ServerSocket( 0, 0, InetAddress.getLoopbackAddress() ) ) {
            System.setProperty( "ManagerConsoleTest.port", String.valueOf( socket.getLocalPort() ) );
            // Every test has its own server, so no connection is kept from one to the next
            System.setProperty( "http.keepAlive", "false" );
            return socket.getLocalPort();
        } catch( IOException ex ) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException( ex );
        }
    }

    private static HttpURLConnection request( String path ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL( BASE + path ).openConnection();
        // Left on, the 303 of the shutdown test would be followed and its status and Location
        // header lost.
        connection.setInstanceFollowRedirects( false );
        return connection;
    }

    private static String get( String path ) throws IOException
    {
        return read( request( path ) );
    }

    private static String read( HttpURLConnection connection ) throws IOException
    {
        // getResponseCode completes the request, including any body already written, and the 200
        // check comes before reading so an error status fails here with a clear assertion.
        assertEquals( 200, connection.getResponseCode() );
        try( InputStream in = connection.getInputStream() ) {
            // ISO-8859-1 maps each byte to one character, so decoding cannot fail; the strings
            // checked are all ASCII.
            return new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 );
        }
    }

    @Test
    public void homePageAndMenu() throws IOException
    {
        Kernel kernel = Kernel.getInstance();
        String page = get( "/" );
        assertTrue( page, page.contains( "<td>ManagerConsoleTest</td>" ) );
        assertTrue( page, page.contains( "<td>" + kernel.getApplicationStartDate() + "</td>" ) );
        assertTrue( page, page.contains( "<td>" + kernel.getHomeDirectory() + "</td>" ) );
        assertTrue( page, page.contains( "<td>" + kernel.getConfigDirectory() + "</td>" ) );
        assertTrue( page, page.contains( "<a href=\"/manager/System/Shutdown\">Shutdown</a><li>" ) );

        // The System menu lists the management actions
        assertTrue( page, page.contains( "<span class=\"menu-mid\">System</span>" ) );
        assertTrue( page, page.contains( "<li><a href=\"/manager/System/JMX Console\">JMX Console</a></li>" ) );
        assertTrue( page, page.contains( "<li><a href=\"/manager/System/Shutdown\">Shutdown</a></li>" ) );
    }

    /**
     * A standard MBean interface: its name is the implementing class's name plus MBean, and the
     * getter and setter pair exposes one writable attribute, Text.
     */
    public interface NoteMBean
    {

        String getText();

        void setText( String text );

    }

    public static class Note
            implements NoteMBean
    {

        /**
         * The apostrophe must come back as &#39; in the console's input field.
         */
        private String text = "it's";

        @Override
        public String getText()
        {
            return text;
        }

        @Override
        public void setText( String text )
        {
            this.text = text;
        }

    }

    @Test
    public void jmxConsole() throws Exception
    {
        String page = get( JMX );
        assertTrue( page, page.contains( "<a href='/manager/System/JMX Console?domain=java.lang'>java.lang</a>" ) );
        assertTrue( page, page.contains( "?domain=JMImplementation'>JMImplementation</a>" ) );

        page = get( JMX + "?domain=java.lang" );
        assertTrue( page, page.contains( "<strong>java.lang</strong>" ) );
        // The key is URL-encoded, so type=ClassLoading appears as type%3DClassLoading.
        assertTrue( page, page.contains( "?domain=java.lang&key=type%3DClassLoading'>type=ClassLoading</a>" ) );

        page = get( JMX + "?domain=java.lang&key=type%3DClassLoading" );
        assertTrue( page, page.contains( "<h1>java.lang:type=ClassLoading</h1>" ) );
        assertTrue( page, page.contains( "<tr><td>ObjectName</td><td>java.lang:type=ClassLoading</td></tr>" ) );
        // Only the cell's start is checked since the class count changes.
        assertTrue( page, page.contains( "<tr><td>LoadedClassCount</td><td>" ) );

        // Metaspace has no collection usage threshold: its getter throws, and the attributes after it are still shown
        page = get( JMX + "?domain=java.lang&key=name%3DMetaspace%2Ctype%3DMemoryPool" );
        assertTrue( page, page.contains( "<tr><td>Valid</td><td>True</td></tr>" ) );

        // A writable attribute's value is escaped in its field
        ManagementFactory.getPlatformMBeanServer().registerMBean( new Note(), new ObjectName( "test:type=Note" ) );
        // The Note stays registered in the platform MBean server after the test; registering the
        // same ObjectName again in this JVM would throw InstanceAlreadyExistsException.
        page = get( JMX + "?domain=test&key=type%3DNote" );
        assertTrue( page, page.contains( "<input type='text' name='value' value='it&#39;s'>" ) );
    }

    private static String changeThreadContentionMonitoring( String value ) throws IOException
    {
        HttpURLConnection post = request( JMX );
        // With output enabled, HttpURLConnection sends a POST once the output stream is requested.
        post.setDoOutput( true );
        post.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        // The value is appended unencoded; both values used, true and maybe, need no encoding.
        String form = "domain=java.lang&key=type%3DThreading&name=ThreadContentionMonitoringEnabled&attribute=Change&value=";
        post.getOutputStream().write( ( form + value ).getBytes( StandardCharsets.US_ASCII ) );
        // read asserts 200, so the change is answered with the MBean page itself, not a redirect.
        return read( post );
    }

    @Test
    public void jmxConsoleChangesAttribute() throws IOException
    {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        String field = "value='ThreadContentionMonitoringEnabled'/><input type='text' name='value' value='";
        try {
            String page = changeThreadContentionMonitoring( "true" );
            assertTrue( threads.isThreadContentionMonitoringEnabled() );
            assertTrue( page, page.contains( "<h1>java.lang:type=Threading</h1>" ) );
            assertTrue( page, page.contains( field + "True'>" ) );

            // A value the attribute's editor can't convert leaves it as it was
            page = changeThreadContentionMonitoring( "maybe" );
            assertTrue( threads.isThreadContentionMonitoringEnabled() );
            assertTrue( page, page.contains( field + "True'>" ) );
        } finally {
            // Monitoring is switched off again, since the setting is JVM-wide and would outlast
            // this test.
            threads.setThreadContentionMonitoringEnabled( false );
        }
    }

    @Test
    public void shutdownAsksAndNoGoesHome() throws IOException
    {
        String page = get( "/System/Shutdown" );
        assertTrue( page, page.contains( "Are you sure you want to shutdown the application?" ) );
        assertTrue( page, page.contains( "<form method='post' action='/manager/System/Shutdown'>" ) );

        HttpURLConnection no = request( "/System/Shutdown" );
        no.setDoOutput( true );
        no.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        no.getOutputStream().write( "no=no".getBytes( StandardCharsets.US_ASCII ) );
        // 303 is visible only because request turned off redirect following; Location holds just
        // the path of the home page.
        assertEquals( 303, no.getResponseCode() );
        assertEquals( "/manager/", no.getHeaderField( "Location" ) );
    }

    @Test
    public void resourcesAndErrors() throws IOException
    {
        HttpURLConnection css = request( "/css/menu.css" );
        assertEquals( 200, css.getResponseCode() );
        assertEquals( "text/css", css.getContentType() );
        try( InputStream in = css.getInputStream() ) {
            assertTrue( new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 ).contains( "#navigation .sub" ) );
        }

        assertEquals( 404, request( "/css/none.css" ).getResponseCode() );
        assertEquals( 404, request( "/none" ).getResponseCode() );

        // The home page answers GET only
        HttpURLConnection post = request( "/" );
        // No body is written; 405 is the expected answer to POST on this page.
        post.setRequestMethod( "POST" );
        assertEquals( 405, post.getResponseCode() );
    }

}
