/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import uk.org.synotra.logging.Log;
import uk.org.synotra.logging.LogFactory;

/**
 * Installs the resources that an index names into a directory. Each line of the index, a properties file, is
 * "destination=resource", the resource being beside the index; in destination names and in the resources' text,
 * every ${key} of the given properties is replaced by its value.
 */
public class ResourceInstaller
{

    /**
     * Called around each copy, while the destination is open.
     */
    public interface Hook
    {

        void preCopy( String sourceName, InputStream is, OutputStream os, File destinationFile )
                throws IOException;

        void postCopy( String sourceName, InputStream is, OutputStream os, File destinationFile )
                throws IOException;

    }

    private final Class<?> base;
    private final File destination;
    private final String index;
    private final Map<String, String> properties;
    private final List<File> destinationFiles = new ArrayList<>();
    private Log log = LogFactory.getLog( ResourceInstaller.class );
    private String message = "Installing %s as %s";
    private Hook hook;

    /**
     * @param base the class that the index's path is relative to
     */
    public ResourceInstaller( final Class<?> base, final File destination, final String index,
                              final Map<String, String> properties )
    {
        this.base = base;
        this.destination = destination;
        this.index = index;
        this.properties = properties;
    }

    public void setLog( final Log log )
    {
        this.log = log;
    }

    /**
     * The message logged for each resource, given its name and its destination file.
     */
    public void setMessage( final String message )
    {
        this.message = message;
    }

    public void setHook( final Hook hook )
    {
        this.hook = hook;
    }

    public List<File> getDestinationFiles()
    {
        return destinationFiles;
    }

    public void install()
            throws IOException
    {
        Properties entries = new Properties();
        try( InputStream is = open( index ) ) {
            entries.load( is );
        }
        String dir = index.contains( "/" ) ? index.substring( 0, index.lastIndexOf( '/' ) + 1 ) : "";
        FileUtils.mkdirs( destination, log );
        for( String name : new TreeSet<>( entries.stringPropertyNames() ) ) {
            String sourceName = entries.getProperty( name );
            File file = new File( destination, replace( name ) );
            byte[] text;
            try( InputStream is = open( dir + sourceName ) ) {
                text = replace( new String( is.readAllBytes(), StandardCharsets.UTF_8 ) ).getBytes( StandardCharsets.UTF_8 );
            }
            log.info( message, sourceName, file );
            try( InputStream is = new ByteArrayInputStream( text ); OutputStream os = new FileOutputStream( file ) ) {
                if( hook != null ) {
                    hook.preCopy( sourceName, is, os, file );
                }
                FileUtils.copy( is, os );
                if( hook != null ) {
                    hook.postCopy( sourceName, is, os, file );
                }
            }
            destinationFiles.add( file );
        }
    }

    private InputStream open( final String name )
            throws FileNotFoundException
    {
        InputStream is = base.getResourceAsStream( name );
        if( is == null ) {
            throw new FileNotFoundException( name + " beside " + base.getName() );
        }
        return is;
    }

    private String replace( final String text )
    {
        String s = text;
        for( Map.Entry<String, String> e : properties.entrySet() ) {
            s = s.replace( "${" + e.getKey() + "}", e.getValue() );
        }
        return s;
    }

}
