/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import uk.org.synotra.logging.Log;

/**
 * File helpers.
 */
public final class FileUtils
{

    /**
     * Accepts plain files.
     */
    public static final FileFilter FILE_FILTER = File::isFile;
    /**
     * Accepts plain files whose name ends with ".jar".
     */
    public static final FileFilter JAR_FILTER = f -> f.isFile() && f.getName().endsWith( ".jar" );

    private FileUtils()
    {
    }

    public static void copy( final InputStream is, final OutputStream os )
            throws IOException
    {
        is.transferTo( os );
    }

    public static void copyFile( final InputStream is, final File destination )
            throws IOException
    {
        try( OutputStream os = new FileOutputStream( destination ) ) {
            copy( is, os );
        }
    }

    /**
     * The files under the directory that the filter accepts, sorted by path; sub-directories are searched when
     * recursive.
     */
    public static List<File> findFiles( final File dir, final FileFilter filter, final boolean recursive )
    {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if( files != null ) {
            Arrays.sort( files );
            for( File file : files ) {
                if( recursive && file.isDirectory() ) {
                    found.addAll( findFiles( file, filter, true ) );
                }
                else if( filter.accept( file ) ) {
                    found.add( file );
                }
            }
        }
        return found;
    }

    /**
     * Creates the directory and its parents, logging those it creates.
     */
    public static void mkdirs( final File dir, final Log log )
            throws IOException
    {
        if( !dir.isDirectory() ) {
            if( !dir.mkdirs() ) {
                throw new IOException( "Unable to create " + dir );
            }
            log.debug( "Created %s", dir );
        }
    }

    public static <T> void visitFiles( final FileVisitor<T> visitor, final Collection<? extends T> files )
            throws IOException
    {
        for( T file : files ) {
            visitor.visit( file );
        }
    }

    /**
     * Copies each file into the directory under its own name, logging the message with the file's name and
     * the copy's path. With onlyIfNewer, a copy newer than the file is kept.
     */
    public static FileVisitor<File> getCopyFileVisitor( final Log log, final String message, final File dir,
                                                        final boolean onlyIfNewer )
    {
        return file -> copy( log, message, file, new File( dir, file.getName() ), onlyIfNewer );
    }

    /**
     * Copies each file to its destination under the directory, as {@link #getCopyFileVisitor} does.
     */
    public static FileVisitor<ComplexFile> getComplexCopyFileVisitor( final Log log, final String message,
                                                                      final File dir, final boolean onlyIfNewer )
    {
        return file -> copy( log, message, file.getSource(), new File( dir, file.getDestination().getPath() ),
                             onlyIfNewer );
    }

    private static void copy( final Log log, final String message, final File source, final File destination,
                              final boolean onlyIfNewer )
            throws IOException
    {
        if( onlyIfNewer && destination.lastModified() >= source.lastModified() ) {
            return;
        }
        mkdirs( destination.getParentFile(), log );
        Files.copy( source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING );
        log.info( message, source.getName(), destination.getPath() );
    }

    public static FileVisitor<File> getSetExecutableVisitor( final Log log, final boolean executable,
                                                             final boolean ownerOnly )
    {
        return file -> {
            if( !file.setExecutable( executable, ownerOnly ) ) {
                log.warn( "Unable to change the executable flag of %s", file );
            }
        };
    }

}
