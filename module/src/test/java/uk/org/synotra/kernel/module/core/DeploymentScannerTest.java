/*
 * Checks that DeploymentScanner finds archives with a given suffix in group folders under "common"
 * and under the named application folder. The test lays out a temporary tree and compares the
 * files and URLs returned.
 */
package uk.org.synotra.kernel.module.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentScannerTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsArchivesInGroupsOfCommonThenApplication() throws Exception
    {
        File lib = tmp.getRoot();
        File a = file( lib, "common/g1/a.war" );
        File b = file( lib, "app/g2/b.war" );
        file( lib, "app/c.war" );
        file( lib, "app/g2/d.jar" );
        file( lib, "other/g3/e.war" );

        DeploymentScanner scanner = new DeploymentScanner( "app", lib, ".war" );
        // Only a and b match: c.war sits directly in app with no group folder, d.jar has the wrong
        // suffix, and "other" is not scanned. Common's file comes first.
        assertEquals( Arrays.asList( a, b ), scanner.scanFiles() );
        assertEquals( Arrays.asList( a.toURI().toURL(), b.toURI().toURL() ), scanner.scanURLs() );
    }

    private static File file( File lib, String path ) throws Exception
    {
        File f = new File( lib, path );
        // Creates the group folders so the empty file can be written.
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }
}
