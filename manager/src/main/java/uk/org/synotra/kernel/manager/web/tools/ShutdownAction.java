/*
 * Asks for confirmation and then shuts the application down. A GET renders the question and a
 * Yes/no form, inside the shared layout, that posts back to the same action path. A POST logs the
 * submitted parameters, then exits through the kernel with status 0 when a non-empty "yes" is
 * present. Otherwise the POST redirects to the context root. The annotation places it under the
 * System menu as "Shutdown", the path the home page links to.
 */
package uk.org.synotra.kernel.manager.web.tools;

import java.io.IOException;
import java.io.PrintWriter;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.kernel.annotations.management.ManagementAction;
import uk.org.synotra.kernel.manager.web.Layout;
import uk.org.synotra.kernel.web.WebActionBean;
import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.http.RequestUtils;
import uk.org.synotra.util.string.StringUtils;

@ManagementAction(name = "managerShutdown", label = "Shutdown", menu = "System")
public class ShutdownAction
        extends WebActionBean
{

    /**
     * Injected through the applicationName reference and used only in the page title.
     */
    private String appName;

    @Override
    public void processGet( WebRequest request ) throws IOException
    {
        String title = getAppName() + " Shutdown";
        PrintWriter out = RequestUtils.getResponseWriter( request );
        Layout.getInstance().startContent( request, out, title );

        out.write( "<p>Are you sure you want to shutdown the application?</p>\n"
                   + "<form method='post' action='" );
        out.write( request.getContextPath() );
        // Posting to this action's own path sends the answer to processPost.
        out.write( request.getActionPath() );
        out.println( "'>\n"
                     + "<input type='submit' name='yes' value='Yes'/> <input type='submit' name='no' value='no'/>\n"
                     + "</form>" );

        Layout.getInstance().endContent( request, out );
    }

    @Override
    public void processPost( WebRequest request ) throws IOException
    {
        // Every post is logged with all its parameters before the choice is made.
        getLog().info( request.getParameters() );
        // A browser sends only the clicked submit button's name, so "yes" is set only when Yes was
        // pressed.
        if( StringUtils.isStringNotEmpty( request.getParameter( "yes" ) ) ) {
            // Passes exit status 0 to the kernel; no response body is written first.
            Kernel.getInstance().exit( 0 );
        } else {
            RequestUtils.redirect( request, request.getContextPath() + "/" );
        }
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

}
