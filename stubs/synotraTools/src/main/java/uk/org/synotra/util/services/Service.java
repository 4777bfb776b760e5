/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the META-INF/services files of a class loader.
 */
public final class Service
{

    private Service()
    {
    }

    /**
     * The entries of every META-INF/services/&lt;name&gt; the loader sees, in order and once each; text after
     * '#' and blank lines are left out.
     */
    public static Collection<String> providerClassNames( final String name, final ClassLoader loader )
    {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources( "META-INF/services/" + name );
            while( urls.hasMoreElements() ) {
                try( BufferedReader r = new BufferedReader(
                        new InputStreamReader( urls.nextElement().openStream(), StandardCharsets.UTF_8 ) ) ) {
                    for( String line = r.readLine(); line != null; line = r.readLine() ) {
                        int i = line.indexOf( '#' );
                        String entry = (i < 0 ? line : line.substring( 0, i )).trim();
                        if( !entry.isEmpty() ) {
                            names.add( entry );
                        }
                    }
                }
            }
        }
        catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
        return names;
    }

}
