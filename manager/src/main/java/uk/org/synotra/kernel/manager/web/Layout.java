/*
 * Writes the HTML frame shared by the manager pages. startContent sends HTML response headers,
 * then writes the doctype, head, top bar, navigation bar and the opening content divs, in that
 * order. The caller writes its page body to the same writer and must finish with endContent, which
 * closes the divs and the html element and flushes. The navigation bar is rebuilt on every page
 * from the menus held by the shared ManagerFactory. Each item's link is the request's context path
 * followed by the stored path.
 */
package uk.org.synotra.kernel.manager.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import uk.org.synotra.kernel.manager.ManagerFactory;
import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.http.RequestUtils;
import uk.org.synotra.util.mime.ContentType;

public class Layout
{

    /**
     * The single instance every action uses; it holds no fields, so one object serves all
     * requests.
     */
    private static final Layout instance = new Layout();

    public static Layout getInstance()
    {
        return instance;
    }

    public void startContent( WebRequest request, PrintWriter out, String title ) throws IOException
    {
        // Headers must go out before any page text is written, so this step comes first.
        RequestUtils.sendResponseHeaders( request, ContentType.TEXT_HTML );
        startHtml( out );
        header( request, out, title );
        topBar( request, out, title );
        navBar( request, out );
        startBody( request, out );
    }

    public void endContent( WebRequest request, PrintWriter out ) throws IOException
    {
        endBody( request, out );
        endHtml( out );
        // Pushes the buffered page to the client once the closing tags are written.
        out.flush();
    }

    public void startHtml( PrintWriter out ) throws IOException
    {

        out.println( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n"
                     + "        \"http://www.w3.org/TR/html4/loose.dtd\">" );

        out.println( "<html>" );
    }

    public void endHtml( PrintWriter out ) throws IOException
    {
        out.println( "</html>" );
    }

    public void header( WebRequest request, PrintWriter out, String title ) throws IOException
    {
        out.println( "<head>" );
        out.write( "<title>" );
        out.write( title );
        out.println( "</title>" );
        out.println( "<meta http-equiv=\"content-Type\" content=\"text/html; charset=iso-8859-1\"/>" );
        out.println( "<meta name=\"generator\" content=\"synotraCMS\"/>" );

        // css
        out.printf( "<link type=\"text/css\" rel=\"stylesheet\" href=\"%s/css/layout.css\"/>\n", request.getContextPath() );
        // Stylesheet and image links are prefixed with the context path, so with "/manager" this
        // one resolves to "/manager/css/menu.css".
        out.printf( "<link type=\"text/css\" rel=\"stylesheet\" href=\"%s/css/menu.css\"/>\n", request.getContextPath() );

        out.println( "</head>" );
    }

    public void topBar( WebRequest request, PrintWriter out, String title ) throws IOException
    {
        out.println( "<div class=\"topbar\">" );

        out.println( "<div class=\"left\"></div>" );
        out.printf( "<div class=\"center\"><img src=\"%s/images/logo100.png\" height=\"75\" width=\"75\"> %s</div>\n",
                    request.getContextPath(),
                    title );
        out.println( "<div class=\"right\"></div>" );

        out.println( "</div>" );
    }

    public void navBar( WebRequest request, PrintWriter out ) throws IOException
    {
        out.println( "<div class=\"nav-wrapper\"><div class=\"nav\"><ul id=\"navigation\">" );

        // The Home item links to the context root and is always marked active, whichever page is
        // showing.
        out.println( "<li class=\"active\">" );
        out.printf( "<a href=\"%s/\"><span class=\"menu-left\"></span><span class=\"menu-mid\">Home</span><span class=\"menu-right\"></span></a>", request.getContextPath() );
        out.println( "</li>" );

        // Menus are read on each render, in the map's key order, so they reflect whatever
        // ManagerFactory.start built.
        for( Map.Entry<String, Map<String, String>> e: ManagerFactory.getInstance().getMenus().entrySet() ) {
            out.println( "<li class=\"\">" );
            out.print( "<a href=\"#\"><span class=\"menu-left\"></span><span class=\"menu-mid\">" );
            out.print( e.getKey() );
            out.println( "</span><span class=\"menu-right\"></span></a>" );

            Map<String, String> entries = e.getValue();
            // A menu with no items still gets its top-level entry, but no sub-list.
            if( !entries.isEmpty() ) {
                out.println( "<div class=\"sub\"><ul>" );
                for( Map.Entry<String, String> e2: entries.entrySet() ) {
                    out.write( "<li><a href=\"" );
                    out.write( request.getContextPath() );
                    // Stored paths begin with "/", so joining them to the context path gives, for
                    // example, "/manager/System/Shutdown".
                    out.write( e2.getValue() );
                    out.write( "\">" );
                    out.write( e2.getKey() );
                    out.write( "</a></li>\n" );
                }
                out.println( "</ul><div class=\"btm-bg\"></div></div>" );
            }
            out.println( "</li>" );
        }

        out.println( "</ul></div></div>" );
    }

    public void startBody( WebRequest request, PrintWriter out ) throws IOException
    {
        out.println( "<div class=\"content1\"><div class=\"content2\"><div class=\"content3\"><div class=\"content\">" );
    }

    public void endBody( WebRequest request, PrintWriter out ) throws IOException
    {
        out.println( "</div></div></div></div>" );
        out.println( "<div class=\"content-bottom\"><div class=\"content-bottom-l\"></div><div class=\"content-bottom-r\"></div><div class=\"content-bottom-c\"></div></div>" );
        out.println( "</body>" );
    }
}
