/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.string;

import java.beans.Introspector;

/**
 * String helpers.
 */
public final class StringUtils
{

    private StringUtils()
    {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isStringEmpty( final String s )
    {
        return s == null || s.isEmpty();
    }

    public static boolean isStringNotEmpty( final String s )
    {
        return !isStringEmpty( s );
    }

    /**
     * The bean property an accessor stands for: "setServer" and "getServer" give "server", "isOpen" gives "open",
     * "setURL" gives "URL". Any other name is only decapitalised.
     */
    public static String beanAccessor( final String methodName )
    {
        String name = methodName;
        for( String prefix : new String[]{ "set", "get", "is" } ) {
            if( name.length() > prefix.length() && name.startsWith( prefix )
                    && Character.isUpperCase( name.charAt( prefix.length() ) ) ) {
                name = name.substring( prefix.length() );
                break;
            }
        }
        return Introspector.decapitalize( name );
    }

    /**
     * Escapes the five XML special characters; null gives "".
     */
    public static String escapeXMLString( final String s )
    {
        if( s == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( s.length() );
        for( char c : s.toCharArray() ) {
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * The text after the last '.' of a file name, "jar" for "core-1.0.jar"; "" when there is none.
     */
    public static String getFileSuffix( final String fileName )
    {
        int i = fileName.lastIndexOf( '.' );
        return i < 0 ? "" : fileName.substring( i + 1 );
    }

    /**
     * The file name without its suffix, "core-1.0" for "core-1.0.jar".
     */
    public static String stripFileSuffix( final String fileName )
    {
        int i = fileName.lastIndexOf( '.' );
        return i < 0 ? fileName : fileName.substring( 0, i );
    }

}
