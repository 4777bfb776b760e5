/*
 * Collects readable files whose names end with the given suffix from each immediate subdirectory
 * (a group) of libDir/common and then of libDir/applicationName. scanFiles walks the two roots
 * through addJarsInGroups, which passes each group to addFilesInDir; scanURLs turns the same list
 * into file URLs. Files sitting directly in a root, or nested below a group, are not picked up.
 */
package uk.org.synotra.kernel.module.core;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.org.synotra.kernel.module.Module;

/**
 * Finds the archives in the group directories under the common and application library directories.
 */
public class DeploymentScanner
{

    private String applicationName;
    private final File libDir;
    private final String archiveSuffix;

    public DeploymentScanner( String applicationName, File libDir,
                              String archiveSuffix )
    {
        this.applicationName = applicationName;
        this.libDir = libDir;
        this.archiveSuffix = archiveSuffix;
    }

    /**
     * Reads the module's name and library directory once, here; later changes on the module are
     * not seen by this scanner.
     */
    public DeploymentScanner( Module module, String archiveSuffix )
    {
        this( module.getApplicationName(),
              module.getLibDirectory(),
              archiveSuffix );
    }

    public List<URL> scanURLs()
            throws MalformedURLException
    {
        // Order is all common groups first, then the application's groups; within one directory
        // the order is whatever listFiles returns.
        final List<File> files = scanFiles();
        final List<URL> jars = new ArrayList<>();
        for( File file : files ) {
            jars.add( file.toURI().toURL() );
        }
        return jars;
    }

    public List<File> scanFiles()
    {
        final List<File> jars = new ArrayList<>();
        // For the moment we load ALL group directories
        addJarsInGroups( jars, new File( libDir, "common" ) );
        addJarsInGroups( jars, new File( libDir, applicationName ) );
        return jars;
    }

    private void addFilesInDir( final List<File> jars, File dir )
    {
        // A missing path or a plain file adds nothing; listFiles can still return null on an I/O
        // error, which the check below covers.
        if( dir != null && dir.exists() && dir.isDirectory() ) {
            final File[] files = dir.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File file )
                {
                    // endsWith is case-sensitive: with suffix ".jar", "a.jar" is accepted but
                    // "a.JAR" is not.
                    return file.isFile() && file.canRead() && file.getName()
                            .endsWith( archiveSuffix );
                }
            } );
            if( files != null && files.length > 0 ) {
                for( File file : files ) {
                    jars.add( file );
                }
            }
        }
    }

    private void addJarsInGroups( final List<File> jars, File dir )
    {
        // Only immediate subdirectories count as groups; each is scanned one level deep by
        // addFilesInDir.
        if( dir != null && dir.exists() && dir.isDirectory() ) {
            final File[] groups = dir.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File file )
                {
                    return file.isDirectory();
                }
            } );
            if( groups != null && groups.length > 0 ) {
                for( File group : groups ) {
                    addFilesInDir( jars, group );
                }
            }
        }
    }

}
