/*
 * Asks for confirmation and then restarts the application. A GET shows a question and a form with
 * Yes and no buttons that posts back to the same action path. A POST carrying a non-empty "yes"
 * parameter calls the kernel's restart; any other post redirects to the context root.
 */
package uk.org.synotra.kernel.manager.web.tools;

import java.io.IOException;
import java.io.PrintWriter;

import uk.org.synotra.kernel.Kernel;
import uk.org.synotra.kernel.manager.web.Layout;
import uk.org.synotra.kernel.web.WebActionBean;
import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.http.RequestUtils;
import uk.org.synotra.util.string.StringUtils;

public class RestartAction
        extends WebActionBean
{

    /**
     * Used only for the page title; with no value set, the title reads "null Restart".
     */
    private String appName;

    @Override
    public void processGet( WebRequest request ) throws IOException
    {
        String title = getAppName() + " Restart";
        PrintWriter out = RequestUtils.getResponseWriter( request );
        Layout.getInstance().startContent( request, out, title );

        out.write( "<p>Are you sure you want to restart the application?</p>\n"
                   + "<form method='post' action='" );
        out.write( request.getContextPath() );
        // The form posts to this action's own path, so processPost receives the answer.
        out.write( request.getActionPath() );
        out.println( "'>\n"
                     + "<input type='submit' name='yes' value='Yes'/> <input type='submit' name='no' value='no'/>\n"
                     + "</form>" );

        Layout.getInstance().endContent( request, out );
    }

    @Override
    public void processPost( WebRequest request ) throws IOException
    {
        // A browser sends only the clicked submit button's name, so "yes" is present only when Yes
        // was pressed.
        if( StringUtils.isStringNotEmpty( request.getParameter( "yes" ) ) ) {
            Kernel.getInstance().restart();
        } else {
            // Any other answer, including a bare post, returns to the home page at the context
            // root.
            RequestUtils.redirect( request, request.getContextPath() + "/" );
        }
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName( String appName )
    {
        this.appName = appName;
    }

}
