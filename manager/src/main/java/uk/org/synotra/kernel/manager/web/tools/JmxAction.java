/*
 * Serves a JMX console over the platform MBean server. A GET lists all domains, sorted
 * case-insensitively, in a left column; the domain named by the "domain" parameter expands to its
 * MBeans, sorted by key. When "key" is also given, the right column shows that MBean's attributes,
 * with a Change form for each writable one, and its operation names. A POST from a Change form
 * converts the submitted text to the attribute's type with a JavaBeans property editor, sets it,
 * and renders the page again through processGet. The server field is filled by start and must be
 * set before either request method runs.
 */
package uk.org.synotra.kernel.manager.web.tools;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import uk.org.synotra.kernel.annotations.Init;
import uk.org.synotra.kernel.annotations.management.ManagementAction;
import uk.org.synotra.kernel.manager.web.Layout;
import uk.org.synotra.kernel.web.WebActionBean;
import uk.org.synotra.kernel.web.WebRequest;
import uk.org.synotra.util.collections.comparators.JMXComparators;
import uk.org.synotra.util.collections.comparators.StringComparators;
import uk.org.synotra.util.http.RequestUtils;
import uk.org.synotra.util.string.StringUtils;

/**
 * Placed under the System menu, so ManagerFactory mounts it at "/System/JMX Console".
 */
@ManagementAction(name = "managementJmx", menu = "System", label = "JMX Console")
public class JmxAction
        extends WebActionBean
{

    /**
     * Set by start; every lookup of domains, names, attributes and values goes through it.
     */
    private MBeanServer server;

    @Init
    public void start()
    {
        server = ManagementFactory.getPlatformMBeanServer();
    }

    @Override
    public void processGet( WebRequest request ) throws IOException
    {
        // Either parameter may be absent; with no domain, only the collapsed domain list is shown.
        String currentDomain = request.getParameter( "domain" );
        String currentKey = request.getParameter( "key" );

        String title = "JMX Console";
        // The title is the escaped domain, plus ":" and the escaped key when both are present;
        // domain "java.lang" and key "type=Memory" give "java.lang:type=Memory". A key without a
        // domain is ignored.
        if( StringUtils.isStringNotEmpty( currentDomain ) ) {
            title = StringUtils.escapeXMLString( currentDomain );
            if( StringUtils.isStringNotEmpty( currentKey ) ) {
                title = title + ":" + StringUtils.escapeXMLString( currentKey );
            }
        }

        PrintWriter out = RequestUtils.getResponseWriter( request );
        Layout.getInstance().startContent( request, out, title );

        out.write( "<table border='0' cellspacing='0' cellpadding='0'>" );
        out.write( "<tr><td valign='top' width='20%'><ul class='jmxdomain'>\n" );

        // Show the list of domains or objectnames
        showDir( request, out, currentDomain, currentKey );

        out.write( "</ul></td><td valign='top'>" );

        // show the selected MBean
        if( StringUtils.isStringNotEmpty( currentDomain ) && StringUtils.isStringNotEmpty( currentKey ) ) {
            // An MBean is shown only when both domain and key are non-empty.
            showMBean( request, out, currentDomain, currentKey );
        }

        out.write( "</td></tr></table>" );
        Layout.getInstance().endContent( request, out );
    }

    /**
     * Sets the attribute posted by a Change form, converted from text as the page shows it, and answers the MBean's
     * page again.
     */
    @Override
    public void processPost( WebRequest request ) throws IOException
    {
        String domain = request.getParameter( "domain" );
        String key = request.getParameter( "key" );
        String name = request.getParameter( "name" );
        try {
            // The name is rebuilt as domain:key, the same form showMBean uses, which is why the
            // form carries domain and key as separate hidden fields.
            ObjectName on = new ObjectName( domain + ":" + key );
            for( MBeanAttributeInfo ai: server.getMBeanInfo( on ).getAttributes() ) {
                // Only the attribute whose name matches the posted name is set; if none matches,
                // nothing changes and nothing is logged.
                if( ai.getName().equals( name ) ) {
                    PropertyEditor editor = getEditor( ai.getType() );
                    String text = request.getParameter( "value" );
                    // Without an editor for the type, the raw text string itself is passed as the
                    // value.
                    Object v = text;
                    if( editor != null ) {
                        // setAsText can throw for text that does not parse, such as "abc" for an
                        // int; that lands in the catch below.
                        editor.setAsText( text );
                        v = editor.getValue();
                    }
                    server.setAttribute( on, new Attribute( name, v ) );
                }
            }
        } catch( Exception ex ) {
            // Any failure, from a malformed name to a rejected set, is logged, and the page is
            // still redrawn.
            getLog().error( "Failed to set attribute %s of MBean %s:%s", ex, name, domain, key );
        }
        // Redraws with the same domain and key parameters, so the MBean is shown again with its
        // current value.
        processGet( request );
    }

    private void showDir( WebRequest request, PrintWriter out, String currentDomain, String currentKey ) throws IOException
    {
        String[] domains = server.getDomains();
        // Sorting ignores case, so "JMImplementation" falls among the lower-case domain names.
        Arrays.sort( domains, StringComparators.getCaseInsensitiveComparator() );
        for( String domain: domains ) {
            // A null currentDomain equals no domain, so every domain is then shown collapsed.
            boolean isCurrent = domain.equals( currentDomain );

            out.write( "<li>" );
            if( isCurrent ) {
                out.printf( "<strong>%s</strong><ul class='jmxdomainlist' style='font-size:10px;'>", domain );

                try {
                    // The domain:* pattern matches every name in the domain; the set is copied
                    // into a list so it can be sorted.
                    List<ObjectName> ons = new ArrayList<ObjectName>( server.queryNames( new ObjectName( domain + ":*" ), null ) );

                    Collections.sort( ons, JMXComparators.getObjectNameKeyComparator() );

                    for( ObjectName on: ons ) {
                        // The key property list string is what the links pass as "key" and what
                        // showMBean appends after the colon.
                        String key = on.getKeyPropertyListString();
                        if( key.equals( currentKey ) ) {
                            out.printf( "<li><strong>%s</strong></li>\n", key );
                        } else {
                            // Domain and key are URL-encoded as UTF-8 so characters such as "="
                            // and "," in the key survive the query string.
                            out.printf( "<li><a href='%s%s?domain=%s&key=%s'>%s</a></li>\n",
                                        request.getContextPath(),
                                        request.getActionPath(),
                                        URLEncoder.encode( domain, "UTF8" ),
                                        URLEncoder.encode( key, "UTF8" ),
                                        key );
                        }
                    }
                } catch( Exception ex ) {
                    // A failed query is logged and the nested list is closed, so the remaining
                    // domains are still listed.
                    getLog().error( "Failed to get list of MBeans for domain %s", ex, domain );
                }
                out.write( "</ul>" );
            } else {
                out.printf( "<a href='%s%s?domain=%s'>%s</a>",
                            request.getContextPath(),
                            request.getActionPath(),
                            URLEncoder.encode( domain, "UTF8" ),
                            domain );
            }
            out.write( "</li>\n" );
        }
    }

    private void showMBean( WebRequest request, PrintWriter out, String currentDomain, String currentKey ) throws IOException
    {
        out.printf( "<h1>%s:%s</h1>\n", StringUtils.escapeXMLString( currentDomain ), StringUtils.escapeXMLString( currentKey ) );

        try {
            ObjectName on = new ObjectName( currentDomain + ":" + currentKey );
            MBeanInfo info = server.getMBeanInfo( on );

            MBeanAttributeInfo[] ais = info.getAttributes();
            // Attributes are ordered by the attribute comparator before being listed.
            Arrays.sort( ais, JMXComparators.getMBeanAttributeInfoComparator() );
            if( ais != null && ais.length > 0 ) {
                out.println( "<h2>Attributes</h2>\n" );
                out.println( "<table border='0' cellspacing='0' cellpadding='0'>" );
                out.println( "<tr><th>Name</th><th>Value</th><th>Type</th></tr>" );

                for( MBeanAttributeInfo ai: ais ) {
                    String name = ai.getName();

                    out.printf( "<tr><td>%s</td><td>", name );

                    if( ai.isWritable() ) {
                        // A writable attribute's cell opens a form that posts domain, key and name
                        // back to this action, then starts a text input whose value is filled by
                        // the read below.
                        out.printf( "<form method='post' action='%s%s'><input type='hidden' name='domain' value='%s'/><input type='hidden' name='key' value='%s'/><input type='hidden' name='name' value='%s'/>",
                                    request.getContextPath(),
                                    request.getActionPath(),
                                    StringUtils.escapeXMLString( currentDomain ),
                                    StringUtils.escapeXMLString( currentKey ),
                                    name );
                        out.print( "<input type='text' name='value' value='" );
                    }
                    // The value, escaped, in the form's field or as the cell's text
                    if( ai.isReadable() ) {
                        try {
                            // The type string names either a primitive or a class; getEditor maps
                            // primitives to their TYPE classes.
                            PropertyEditor editor = getEditor( ai.getType() );
                            Object v = server.getAttribute( on, name );
                            if( editor != null ) {
                                // With an editor, the value is shown in the editor's text form,
                                // the same form processPost parses back with setAsText.
                                editor.setValue( v );
                                out.write( StringUtils.escapeXMLString( editor.getAsText() ) );
                            } else {
                                // Otherwise String.valueOf is used, which writes "null" for a null
                                // value.
                                out.write( StringUtils.escapeXMLString( String.valueOf( v ) ) );
                            }
                        } catch( Exception ex ) {
                            // A failed read leaves the field or cell empty, and the rest of the
                            // table is still written.
                            getLog().error( "Failed to get attribute %s of MBean %s:%s", ex, name, currentDomain, currentKey );
                        }
                    }
                    if( ai.isWritable() ) {
                        // Ends the value attribute and input begun above, whether or not a value
                        // was written, and adds the Change button.
                        out.println( "'><input type='submit' name='attribute' value='Change'/></form>" );
                    }
                    out.println( "</td></tr>" );
                }

                out.println( "</table>" );
            }

            MBeanOperationInfo[] ois = info.getOperations();
            // Operations are sorted and shown by name only, with no parameters or invoke form.
            Arrays.sort( ois, JMXComparators.getMBeanOperationInfoComparator() );
            if( ois != null && ois.length > 0 ) {
                out.println( "<h2>Operations</h2>\n" );

                for( MBeanOperationInfo oi: ois ) {
                    out.printf( "<h3>%s</h3>", oi.getName() );
                }
            }
        } catch( Exception ex ) {
            // An unknown or malformed name ends here, after the heading has already been written.
            getLog().error( "Failed to get MBean for domain %s:%s", ex, currentDomain, currentKey );
        }
    }

    /**
     * Maps an MBean type string to a Class and asks PropertyEditorManager for an editor, which is
     * null when none is registered. Primitive names such as "int" need the TYPE constants because
     * Class.forName does not resolve them. Other names go through Class.forName, which throws
     * ClassNotFoundException for a class it cannot load.
     */
    private PropertyEditor getEditor( String className ) throws ClassNotFoundException
    {
        Class clazz = null;

        if( "boolean".equals( className ) ) {
            clazz = Boolean.TYPE;
        } else if( "byte".equals( className ) ) {
            clazz = Byte.TYPE;
        } else if( "short".equals( className ) ) {
            clazz = Short.TYPE;
        } else if( "int".equals( className ) ) {
            clazz = Integer.TYPE;
        } else if( "long".equals( className ) ) {
            clazz = Long.TYPE;
        } else if( "float".equals( className ) ) {
            clazz = Float.TYPE;
        } else if( "double".equals( className ) ) {
            clazz = Double.TYPE;
        } else {
            clazz = Class.forName( className );
        }

        return PropertyEditorManager.findEditor( clazz );
    }

}
