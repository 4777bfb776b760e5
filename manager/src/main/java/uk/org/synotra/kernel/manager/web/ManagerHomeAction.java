/*
 * Renders the manager's home page at the context root inside the shared layout. The page shows
 * links to the restart and shutdown pages and a table of the application name, start time,
 * installation and config directories. Each of those values is injected through a reference by
 * name. startContent must run before the table and endContent after it, so the page is wrapped in
 * the layout's frame.
 */
package uk.org.synotra.kernel.manager.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.kernel.annotations.web.WebAction;
import uk.org.synotra.kernel.web.WebActionBean;
import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.http.RequestUtils;

@WebAction(name = "managerHome", path = "/")
public class ManagerHomeAction
        extends WebActionBean
{

    /**
     * Each row is a right-aligned label and its value; the label gets a trailing colon, e.g.
     * "Start Time:".
     */
    private static final String ROW_FMT = "<tr><th align='right' valign='top'>%s:</th><td>%s</td></tr>\n";
    private String appName;
    private File instalationDirectory;
    private File configDirectory;
    private Date startDate;

    @Override
    public void processGet( WebRequest request ) throws IOException
    {
        // If no name has been injected, string concatenation makes the title read "null Management
        // Tool".
        String title = getAppName() + " Management Tool";
        PrintWriter out = RequestUtils.getResponseWriter( request );
        Layout.getInstance().startContent( request, out, title );

        out.println( "<div style='float:right;'><ul>" );
        out.printf( "<li><a href=\"%s/restart\">Restart</a><li>\n", request.getContextPath() );
        // This path matches what ManagerFactory builds from the shutdown action's menu "System"
        // and label "Shutdown".
        out.printf( "<li><a href=\"%s/System/Shutdown\">Shutdown</a><li>\n", request.getContextPath() );
        out.println( "</ul></div>" );

        out.println( "<table border='0' cellspacing='0'>" );
        out.printf( ROW_FMT, "Application Name", getAppName() );
        // Values go through %s, so the Date prints via its toString and a missing value prints as
        // "null".
        out.printf( ROW_FMT, "Start Time", getStartDate() );
        // Uptime is always written as N/A.
        out.printf( ROW_FMT, "Uptime", "N/A" );
        // A File prints as its path string.
        out.printf( ROW_FMT, "Installation Directory", getInstalationDirectory() );
        out.printf( ROW_FMT, "Config Directory", getConfigDirectory() );
        out.println( "</table>" );

        Layout.getInstance().endContent( request, out );
    }

    public String getAppName()
    {
        return appName;
    }

    @Reference(value = "applicationName")
    public void setAppName( String appName )
    {
        this.appName = appName;
    }

    public File getInstalationDirectory()
    {
        return instalationDirectory;
    }

    @Reference(value = "installationDirectory")
    public void setInstalationDirectory( File instalationDirectory )
    {
        this.instalationDirectory = instalationDirectory;
    }

    public File getConfigDirectory()
    {
        return configDirectory;
    }

    @Reference(value = "configDirectory")
    public void setConfigDirectory( File configDirectory )
    {
        this.configDirectory = configDirectory;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    @Reference(value = "applicationStartDate")
    public void setStartDate( Date startDate )
    {
        this.startDate = startDate;
    }
}
