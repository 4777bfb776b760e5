/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import uk.org.synotra.logging.Log;
import uk.org.synotra.util.io.FileUtils;

/**
 * Writes zip archives.
 */
public final class ZipUtils
{

    private ZipUtils()
    {
    }

    /**
     * Archives the files under the directory that the filter accepts, executables keeping their flag.
     *
     * @param includeBaseDirectory whether the entries start with the directory's own name
     */
    public static void createZip( final Log log, final File zipFile, final File dir, final FileFilter filter,
                                  final boolean includeBaseDirectory )
            throws IOException
    {
        String prefix = includeBaseDirectory ? dir.getName() + "/" : "";
        try( ZipArchiveOutputStream zip = new ZipArchiveOutputStream( zipFile ) ) {
            for( File file : FileUtils.findFiles( dir, filter, true ) ) {
                ZipArchiveEntry entry = new ZipArchiveEntry( file, prefix + dir.toPath().relativize( file.toPath() ) );
                entry.setUnixMode( file.canExecute() ? 0100755 : 0100644 );
                zip.putArchiveEntry( entry );
                Files.copy( file.toPath(), zip );
                zip.closeArchiveEntry();
                log.debug( "Added %s to %s", entry.getName(), zipFile );
            }
        }
    }

}
