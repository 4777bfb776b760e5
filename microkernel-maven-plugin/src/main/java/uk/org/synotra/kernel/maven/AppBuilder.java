package uk.org.synotra.kernel.maven;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactCollector;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.profiles.DefaultProfileManager;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.codehaus.plexus.PlexusContainer;

import uk.org.synotra.kernel.Bootstrap;
import uk.org.synotra.util.io.ComplexFile;
import uk.org.synotra.util.io.FileUtils;
import uk.org.synotra.util.io.FileVisitor;
import uk.org.synotra.util.io.JarVersionFileOptimiser;
import uk.org.synotra.util.io.ResourceInstaller;
import uk.org.synotra.util.io.SimpleComplexFile;
import uk.org.synotra.util.io.tar.TarUtils;
import uk.org.synotra.util.io.zip.ZipUtils;
import uk.org.synotra.util.string.StringUtils;

/**
 * Generate all artifacts
 *
 * @goal microkernel
 *
 * @phase package
 *
 * @threadSafe
 *
 * @requiresDependencyResolution runtime
 *
 */
public class AppBuilder
    extends AbstractMojo
{

    /**
     * @component role="org.codehaus.plexus.PlexusContainer"
     * @required
     * @readonly
     */
    protected PlexusContainer container;

    /**
     * @component role="org.apache.maven.project.MavenProjectBuilder"
     * @required
     * @readonly
     */
    protected MavenProjectBuilder mavenProjectBuilder;

    /**
     * @parameter property="project" default-value="${project}"
     * @required
     * @readonly
     */
    protected MavenProject mavenProject;

    /**
     * @component role="org.apache.maven.artifact.factory.ArtifactFactory"
     * @required
     * @readonly
     */
    protected ArtifactFactory artifactFactory;

    /**
     * @component role="org.apache.maven.artifact.resolver.ArtifactResolver"
     * @required
     * @readonly
     */
    protected ArtifactResolver resolver;

    /**
     * @component role="org.apache.maven.artifact.resolver.ArtifactCollector"
     * @required
     * @readonly
     */
    protected ArtifactCollector collector;

    /**
     * @component role="org.apache.maven.artifact.metadata.ArtifactMetadataSource"
     * @required
     */
    protected ArtifactMetadataSource metadataSource;

    /**
     * Location of the local repository.
     *
     * @parameter expression="${localRepository}"
     * @readonly
     * @required
     */
    protected ArtifactRepository localRepository;

    /**
     * List of Remote Repositories used by the resolver
     *
     * @parameter expression="${project.remoteArtifactRepositories}"
     * @readonly
     * @required
     */
    protected List remoteRepositories;

    /**
     * The classpath elements of the project and its dependencies
     *
     * @parameter expression="${project.runtimeClasspathElements}"
     * @readonly
     * @required
     */
    protected List<String> classPathElements;

    /**
     * The location of the builds final artifacts
     *
     * @parameter expression="${project.build.directory}"
     * @required
     * @readonly
     */
    protected File buildDirectory;

    /**
     * The directory to output the microkernel to.
     *
     * @parameter expression="${project.build.directory}/microkernel"
     */
    protected File outputDirectory;

    /**
     * Display messages when true
     *
     * @parameter expression="kernel.verbose"
     */
    protected boolean verbose;

    /**
     * Properties passed to the installed resources
     *
     * @parameter
     */
    private Map<String, String> properties;

    /**
     * The application name, this normally wants to be the artifactId
     * <p>
     * This will be used for the launcher name
     * </p>
     *
     * @parameter expression="${project.artifactId}"
     * @required
     */
    private String applicationName;

    /**
     * Source path for extra configuration files
     * <p>
     * Defaults to src/main/etc
     * </p>
     *
     * @parameter expression="${project.build.sourceDirectory}/../etc"
     */
    private String configSource;

    /**
     * The application jar
     *
     * @parameter expression="${project.basedir}/src/etc"
     */
    private String applicationJar;

    /**
     * Build a zip archive
     * <p>
     * Defaults to true
     * </p>
     *
     * @parameter default-value="true"
     */
    private boolean zip = true;

    /**
     * Build a non-compressed tar archive
     * <p>
     * Defaults to false
     * </p>
     *
     * @parameter default-value="false"
     */
    private boolean tar = false;

    /**
     * Build a tar.gz archive
     * <p>
     * Defaults to true
     * </p>
     *
     * @parameter default-value="true"
     */
    private boolean tarGz = true;

    /**
     * Build a bzip2 archive
     * <p>
     * Defaults to true
     * </p>
     *
     * @parameter default-value="true"
     */
    private boolean tarBZip2 = true;

    private LoggingFacade logger;

    /**
     * Set while resolving dependencies. createBootstrap reads its version, so libraries must be
     * installed before binaries.
     */
    private Artifact kernelArtifact = null;

    private LoggingFacade getLogger()
    {
        if( logger == null )
            logger = new LoggingFacade( getLog() );
        return logger;
    }

    private boolean isKernelArtifact( String groupId, String artifactId )
    {
        // Kernel artifact id is uk.org.synotra.microkernel:spring:<versionID>, the artifact holding Kernel
        return "uk.org.synotra.microkernel".equals( groupId ) && "spring".equals( artifactId );
    }

    private boolean isToolsArtifact( String groupId, String artifactId )
    {
        // Tools artifact id is uk.org.synotra:synotraTools:<versionID>
        return "uk.org.synotra".equals( groupId ) && "synotraTools".equals( artifactId );
    }

    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
        // Null when no properties are configured in the POM. applicationName always overrides any
        // configured value of the same key.
        if( properties == null )
        {
            properties = new HashMap<String, String>();
        }

        properties.put( "applicationName", applicationName );

        try
        {
            // Install the application then build the archives
            installLibraries();
            installConfig();
            installBinaries();

            buildZipArchive();
            buildTarArchive();
        }
        catch( MojoFailureException mfe )
        {
            // Rethrown unchanged so it is not wrapped again below. Other exceptions are logged
            // with their stack trace and reduced to their message.
            throw mfe;
        }
        catch( Exception ex )
        {
            getLog().error( ex.getClass().getName(), ex );
            throw new MojoFailureException( ex.getMessage() );
        }

    }

    private void installBinaries()
        throws IOException
    {
        // Now install bin/application from our resources
        File binDir = new File( outputDirectory, "bin" );
        ResourceInstaller binInstaller = new ResourceInstaller( getClass(), binDir, "resources/bin/installer.properties", properties );
        binInstaller.setLog( getLogger() );
        binInstaller.setMessage( "Installing %2$s" );

        binInstaller.setHook( new ResourceInstaller.Hook()
        {

            public void preCopy( String sourceName,
                                 InputStream is,
                                 OutputStream os,
                                 File destinationFile )
                throws IOException
            {
            }

            // Every script except "launcher" gets the bootstrap jar appended after its text. The
            // script file is then also a jar, which is why Bootstrap finds its install home two
            // directories above that file.
            public void postCopy( String sourceName,
                                  InputStream is,
                                  OutputStream os,
                                  File destinationFile )
                throws IOException
            {
                // Append the bootstrap jar to the end of every script other than the launcher
                if( !sourceName.equals( "launcher" ) )
                    createBootstrap( os );
            }
        } );

        binInstaller.install();

        FileUtils.visitFiles( FileUtils.getSetExecutableVisitor( getLogger(), true, false ), binInstaller.getDestinationFiles() );
    }

    private void installConfig()
        throws IOException
    {
        File etcDir = new File( outputDirectory, "etc" );
        FileUtils.mkdirs( etcDir, getLogger() );

        File srcDir = new File( configSource );
        // Config files are optional. Without a readable source directory, etc is still created but
        // left empty.
        if( srcDir.isDirectory() && srcDir.canRead() )
        {
            FileVisitor visitor = FileUtils.getCopyFileVisitor( getLogger(), "Installed %s to " + etcDir.getPath(), etcDir, false );
            List<File> files = FileUtils.findFiles( srcDir, FileUtils.FILE_FILTER, false );
            FileUtils.visitFiles( visitor, files );
        }
    }

    /**
     * Adds the project's own artifact to the application files, if it exists as a file.
     *
     * @param appFiles set of application files to add to
     * @param project MavenProject for the object
     */
    private void addArtifact( Set<ComplexFile> appFiles, MavenProject project )
    {

        Artifact artifact = project.getArtifact();
        if( artifact == null )
            return;

        File srcFile = artifact.getFile();
        if( srcFile != null && srcFile.exists() && srcFile.isFile() )
        {
            // Add without processing
            File dstFile = new File( project.getBuild().getFinalName() + "." + StringUtils.getFileSuffix( srcFile.getName() ) );
            appFiles.add( new SimpleComplexFile( srcFile, dstFile ) );
        }
    }

    private void processDependencies( Set<ComplexFile> appFiles,
                                      Set<ComplexFile> coreFiles,
                                      Map<String, MavenProject> projectMap,
                                      MavenProject project )
        throws ArtifactResolutionException, ArtifactNotFoundException
    {
        // The key ignores the version, so each group and artifact is processed once. This also
        // ends recursion on cyclic dependencies.
        String key = project.getGroupId() + ":" + project.getArtifactId();
        if( projectMap.containsKey( key ) )
            return;

        projectMap.put( key, project );

        // Get the project dependencies
        Set<Artifact> artifacts = new HashSet<Artifact>();
        Collection<Artifact> set = project.getDependencyArtifacts();
        if( set != null )
            artifacts.addAll( set );
        set = project.getCompileArtifacts();
        if( set != null )
            artifacts.addAll( set );
        set = project.getRuntimeArtifacts();
        if( set != null )
            artifacts.addAll( set );

        // If the artifact has no dependancies then quit early
        if( artifacts == null || artifacts.isEmpty() )
        {
            getLog().warn( "Empty " + key );
            return;
        }

        // Add each file
        for( Artifact artifact: artifacts )
        {
            try
            {
                MavenProject proj = null;

                // If its uk.org.synotra.microkernel:spring:<version> then build its project, with dependencies,
                // from the .pom file next to the artifact
                if( isKernelArtifact( artifact.getGroupId(), artifact.getArtifactId() ) )
                {
                    // get the artifacts .pom file and load it.
                    File artFile = artifact.getFile();
                    // The POM is expected next to the kernel jar with the same base name, e.g.
                    // spring-1.0.jar and spring-1.0.pom. If the build fails, proj stays null and the
                    // repository build below is used instead.
                    File pomFile = new File( artFile.getParentFile(),
                                             StringUtils.stripFileSuffix( artFile.getName() ) + ".pom"
                    );

                    try
                    {
                        proj = mavenProjectBuilder.buildWithDependencies( pomFile, localRepository, new DefaultProfileManager( container, mavenProject.
                            getProperties() ) );
                    }
                    catch( ArtifactResolutionException are )
                    {
                        proj = null;
                    }
                    catch( ArtifactNotFoundException anfe )
                    {
                        proj = null;
                    }
                    catch( ProjectBuildingException pbe )
                    {
                        proj = null;
                    }
                }

                // if we have not already built the project then build it from the remote repositories
                if( proj == null )
                {
                    proj = mavenProjectBuilder.buildFromRepository(
                        artifact,
                        remoteRepositories,
                        localRepository,
                        true
                    );
                }

                String finalName = proj.getBuild().getFinalName() + "." + StringUtils.getFileSuffix( artifact.getFile().getName() );
                SimpleComplexFile file = new SimpleComplexFile( artifact.getFile(), new File( finalName ) );

                // Kernel and tools jars, and everything they depend on (both target sets are
                // coreFiles), go to the shared lib directory. Other dependencies go to the
                // application's directory.
                if( isKernelArtifact( proj.getGroupId(), proj.getArtifactId() )
                        || isToolsArtifact( proj.getGroupId(), proj.getArtifactId() ) )
                {
                    // Store kernelArtifact
                    if( isKernelArtifact( proj.getGroupId(), proj.getArtifactId() ) )
                        kernelArtifact = artifact;
                    coreFiles.add( file );
                    processDependencies( coreFiles, coreFiles, projectMap, proj );
                }
                else
                    appFiles.add( file );
            }
            catch( ProjectBuildingException pbe )
            {
                // Its possible that the project failed to build. We try to recover by adding the artifact file as is.
                appFiles.add( new SimpleComplexFile( artifact.getFile() ) );
            }

        }
    }

    /**
     * Determines the runtime dependencies of the application & copy to the applications lib directory, whilst
     * installing the kernel (uk.org.synotra.microkernel:spring) and synotraTools dependencies in the parent lib directory.
     * Outdated versions are then removed from both directories.
     *
     */
    private void installLibraries()
        throws IOException, MojoFailureException, ArtifactResolutionException, ArtifactNotFoundException
    {
        // This layout must match Bootstrap: core jars in lib, application jars in
        // lib/<applicationName>.
        File libDir = new File( outputDirectory, "lib/" + applicationName );
        FileUtils.mkdirs( libDir, getLogger() );

        Set<ComplexFile> coreFiles = new HashSet<ComplexFile>();
        Set<ComplexFile> appFiles = new HashSet<ComplexFile>();

        addArtifact( appFiles, mavenProject );

        Map<String, MavenProject> projectMap = new HashMap<String, MavenProject>();

        processDependencies( appFiles, coreFiles, projectMap, mavenProject );

        // Exclude core artifacts
        appFiles.removeAll( coreFiles );

        // Now install the lib & core jars
        FileUtils.visitFiles( FileUtils.getComplexCopyFileVisitor( getLogger(), "Installed %s to %s", libDir, false ), appFiles );
        FileUtils.visitFiles( FileUtils.getComplexCopyFileVisitor( getLogger(), "Installed %s to %s", libDir.getParentFile(), false ), coreFiles );

        // Cleanup old versions in core & lib
        cleanup( libDir );
        cleanup( libDir.getParentFile() );
    }

    private void cleanup( File dir )
        throws IOException
    {
        List<File> files = FileUtils.findFiles( dir, FileUtils.JAR_FILTER, false );
        List<JarVersionFileOptimiser.OSGIVersion> versions = JarVersionFileOptimiser.toOSGIVersion( files );
        for( JarVersionFileOptimiser.OSGIVersion ver: JarVersionFileOptimiser.getOutdated( versions ) )
        {
            File file = ver.getFile();
            getLog().info( "Removing outdated file " + file.getPath() );
            file.delete();
        }
    }

    /**
     * finish() rather than close() completes the jar but leaves the script's output stream open
     * for the installer.
     */
    private void createBootstrap( OutputStream fos )
        throws IOException
    {
        Manifest manifest = new Manifest();
        JarOutputStream os = new JarOutputStream( fos, manifest );
        try
        {
            copy( os, "Bootstrap.class" );
            // Bootstrap$1 is the anonymous FileFilter in Bootstrap.createClassLoader. Any further
            // inner class added to Bootstrap must be copied here too.
            copy( os, "Bootstrap$1.class" );
            copy( os, "TerracottaSupport.class" );

            os.putNextEntry( new JarEntry( "uk/org/synotra/kernel/bootstrap.properties" ) );

            // Read back by Bootstrap as kernel.version. This needs the kernel artifact to have
            // been found among the dependencies.
            os.write( String.format( "kernel.version=%s\n", kernelArtifact.getVersion() ).getBytes() );
            os.closeEntry();

            os.flush();
        }
        finally
        {
            os.finish();
        }
    }

    private void copy( JarOutputStream os, String name )
        throws IOException
    {
        // The class files are read from this plugin's classpath next to Bootstrap and stored under
        // the same package path.
        InputStream is = Bootstrap.class.getResourceAsStream( name );
        try
        {
            os.putNextEntry( new JarEntry( "uk/org/synotra/kernel/" + name ) );
            FileUtils.copy( is, os );
            os.closeEntry();
        }
        finally
        {
            is.close();
        }
    }

    private File getBuildFile( String suffix )
    {
        String name = mavenProject.getBuild().getFinalName();
        // Without a final name this falls back to artifactId-version, e.g. "demo-1.0" gives
        // demo-1.0.zip in the build directory.
        if( StringUtils.isStringEmpty( name ) )
            name = mavenProject.getArtifactId() + "-" + mavenProject.getVersion();
        return new File( buildDirectory, name + "." + suffix );
    }

    private void buildZipArchive()
        throws IOException
    {
        if( zip )
        {
            File zipFile = getBuildFile( "zip" );
            getLog().info( "Creating zip archive " + zipFile.getAbsolutePath() );
            ZipUtils.createZip( getLogger(), zipFile, outputDirectory, FileUtils.FILE_FILTER, true );
        }
    }

    private void buildTarArchive()
        throws IOException
    {
        if( tar )
        {
            buildTarArchive( "tar" );
        }

        if( tarGz )
        {
            // Each enabled format writes its own file, named by its suffix, from the whole output
            // directory.
            buildTarArchive( "tgz" );
        }

        if( tarBZip2 )
        {
            buildTarArchive( "tar.bz2" );
        }
    }

    private void buildTarArchive( String suffix )
        throws IOException
    {
        File tarFile = getBuildFile( suffix );
        getLog().info( "Creating tar archive " + tarFile.getAbsolutePath() );
        TarUtils.createTar( getLogger(), tarFile, outputDirectory, FileUtils.FILE_FILTER, true );
    }
}
