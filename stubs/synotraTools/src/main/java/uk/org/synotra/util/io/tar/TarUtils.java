/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io.tar;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

import uk.org.synotra.logging.Log;
import uk.org.synotra.util.io.FileUtils;

/**
 * Writes tar archives, compressed as the file's suffix says: ".tar" not at all, ".tgz" or ".tar.gz" with gzip,
 * ".tar.bz2" with bzip2.
 */
public final class TarUtils
{

    private TarUtils()
    {
    }

    /**
     * Archives the files under the directory that the filter accepts, executables keeping their flag.
     *
     * @param includeBaseDirectory whether the entries start with the directory's own name
     */
    public static void createTar( final Log log, final File tarFile, final File dir, final FileFilter filter,
                                  final boolean includeBaseDirectory )
            throws IOException
    {
        String name = tarFile.getName();
        OutputStream os = Files.newOutputStream( tarFile.toPath() );
        if( name.endsWith( ".tgz" ) || name.endsWith( ".tar.gz" ) ) {
            os = new GzipCompressorOutputStream( os );
        }
        else if( name.endsWith( ".tar.bz2" ) ) {
            os = new BZip2CompressorOutputStream( os );
        }
        String prefix = includeBaseDirectory ? dir.getName() + "/" : "";
        try( TarArchiveOutputStream tar = new TarArchiveOutputStream( os ) ) {
            tar.setLongFileMode( TarArchiveOutputStream.LONGFILE_POSIX );
            for( File file : FileUtils.findFiles( dir, filter, true ) ) {
                TarArchiveEntry entry = new TarArchiveEntry( file, prefix + dir.toPath().relativize( file.toPath() ) );
                entry.setMode( file.canExecute() ? 0100755 : 0100644 );
                tar.putArchiveEntry( entry );
                Files.copy( file.toPath(), tar );
                tar.closeArchiveEntry();
                log.debug( "Added %s to %s", entry.getName(), tarFile );
            }
        }
    }

}
