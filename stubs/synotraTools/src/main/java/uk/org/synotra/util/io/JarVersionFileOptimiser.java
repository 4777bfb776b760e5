/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads OSGi-style versions from jar names, such as "spring-core-5.3.39.jar" or
 * "jetty-server-8.1.22.v20160922.jar", to find the outdated jars among several versions of one name.
 */
public final class JarVersionFileOptimiser
{

    /**
     * The name, then a version that starts with a digit after the last '-' that is followed by one.
     */
    private static final Pattern JAR = Pattern.compile( "(.+?)-(\\d[^-]*(?:-.*)?)\\.jar" );

    private JarVersionFileOptimiser()
    {
    }

    /**
     * The versions of the jars; a jar whose name carries no version is left out.
     */
    public static List<OSGIVersion> toOSGIVersion( final List<File> files )
    {
        List<OSGIVersion> versions = new ArrayList<>();
        for( File file : files ) {
            Matcher m = JAR.matcher( file.getName() );
            if( m.matches() ) {
                versions.add( new OSGIVersion( file, m.group( 1 ), m.group( 2 ) ) );
            }
        }
        return versions;
    }

    /**
     * For each name, every version but the newest.
     */
    public static List<OSGIVersion> getOutdated( final List<OSGIVersion> versions )
    {
        Map<String, OSGIVersion> newest = new HashMap<>();
        for( OSGIVersion v : versions ) {
            newest.merge( v.name, v, ( a, b ) -> a.compareTo( b ) >= 0 ? a : b );
        }
        List<OSGIVersion> outdated = new ArrayList<>();
        for( OSGIVersion v : versions ) {
            if( newest.get( v.name ) != v ) {
                outdated.add( v );
            }
        }
        return outdated;
    }

    /**
     * major.minor.micro.qualifier: the first three numbers compare as numbers (missing ones are 0), the rest as
     * text, where no qualifier is newer than any, so that 1.0 is newer than 1.0-SNAPSHOT.
     */
    public static final class OSGIVersion
            implements Comparable<OSGIVersion>
    {

        private final File file;
        private final String name;
        private final int[] numbers = new int[3];
        private final String qualifier;

        OSGIVersion( final File file, final String name, final String version )
        {
            this.file = file;
            this.name = name;
            String[] parts = version.split( "[.-]", 4 );
            int i = 0;
            int end = 0;
            while( i < 3 && i < parts.length && parts[i].matches( "\\d+" ) ) {
                numbers[i] = Integer.parseInt( parts[i] );
                end += parts[i++].length() + 1;
            }
            qualifier = end < version.length() ? version.substring( end ) : "";
        }

        public File getFile()
        {
            return file;
        }

        @Override
        public int compareTo( final OSGIVersion o )
        {
            for( int i = 0; i < 3; i++ ) {
                if( numbers[i] != o.numbers[i] ) {
                    return Integer.compare( numbers[i], o.numbers[i] );
                }
            }
            if( qualifier.isEmpty() || o.qualifier.isEmpty() ) {
                return Boolean.compare( qualifier.isEmpty(), o.qualifier.isEmpty() );
            }
            return qualifier.compareTo( o.qualifier );
        }

    }

}
