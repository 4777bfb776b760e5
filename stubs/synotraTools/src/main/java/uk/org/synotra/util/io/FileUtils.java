/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import uk.org.synotra.logging.Log;

/**
 * File helpers.
 */
public final class FileUtils
{

    private FileUtils()
    {
    }

    /**
     * Creates the directory and its missing parents.
     *
     * @throws IOException when it cannot be created
     */
    public static void mkdirs( final File dir, final Log log )
            throws IOException
    {
        if( !dir.isDirectory() ) {
            log.debug( "Creating %s", dir );
            Files.createDirectories( dir.toPath() );
        }
    }

    /**
     * Writes the stream to the file, replacing it; the stream is left open.
     */
    public static void copyFile( final InputStream is, final File dst )
            throws IOException
    {
        Files.copy( is, dst.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }

}
