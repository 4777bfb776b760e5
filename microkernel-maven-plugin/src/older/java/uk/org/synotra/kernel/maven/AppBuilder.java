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
import uk.org.synotra.mojo.util.LoggingFacade;
import uk.org.synotra.util.io.ComplexFile;
import uk.org.synotra.util.io.FileUtils;
import uk.org.synotra.util.io.FileVisitor;
import uk.org.synotra.util.io.JarVersionFileOptimiser;
import uk.org.synotra.util.io.ResourceInstaller;
import uk.org.synotra.util.io.SimpleComplexFile;
import uk.org.synotra.util.string.StringUtils;

/**
 * This builds the actual application file structure for the application: the bin scripts, the
 * etc configuration folder, the application libraries under lib/[application] and the kernel
 * libraries under lib.
 */
public class AppBuilder extends AbstractMojo
{

    protected PlexusContainer container;
    protected MavenProjectBuilder mavenProjectBuilder;
    protected MavenProject mavenProject;
    protected ArtifactFactory artifactFactory;
    protected ArtifactResolver resolver;
    protected ArtifactCollector collector;
    protected ArtifactMetadataSource metadataSource;
    protected ArtifactRepository localRepository;
    protected List remoteRepositories;
    protected List<String> classPathElements;
    protected File outputDirectory;
    protected boolean verbose;
    private Map<String, String> properties;
    private String applicationName;
    private String configSource;
    private String applicationJar;
    private LoggingFacade logger;
    /**
     * Stays null until processDependencies meets the kernel core project. createBootstrap reads
     * its version.
     */
    private Artifact kernelArtifact = null;

    /**
     * @return an instance of the logging facade
     */
    private
    LoggingFacade getLogger()
    {
        if (logger == null)
            logger = new LoggingFacade(getLog());
        return logger;
    }

    @Override
    public
    void execute()
            throws MojoExecutionException, MojoFailureException
    {
        // The properties parameter is optional; an empty map lets applicationName always be added.
        if (properties == null) {
            properties = new HashMap<String, String>();
        }

        // This overrides any configured value of the same key. The map feeds the bin resource
        // installer.
        properties.put("applicationName", applicationName);

        try {
            // Libraries must come first: they set kernelArtifact, which installBinaries writes
            // into bootstrap.properties.
            installLibraries();
            installConfig();
            installBinaries();
        } catch (MojoFailureException mfe) {
            // Rethrown as is. Any other exception is logged with its stack trace and reported only
            // by its message.
            throw mfe;
        } catch (Exception ex) {
            getLog().error(ex.getClass().getName(), ex);
            throw new MojoFailureException(ex.getMessage());
        }
    }

    private
    void installBinaries()
            throws IOException
    {
        File binDir = new File(outputDirectory, "bin");

        ResourceInstaller binInstaller =
                new ResourceInstaller(getClass(),
                                      binDir,
                                      "resources/bin/installer.properties",
                                      properties);
        binInstaller.setLog(getLogger());
        binInstaller.setMessage("Installing %2$s");
        // After every bin resource except "launcher" is copied, a jar holding Bootstrap is
        // appended to the same output. Zip readers find the directory at the end of the file, so
        // the script text in front does not stop it opening as a jar. Bootstrap then treats the
        // parent of bin as home.
        binInstaller.setHook(new ResourceInstaller.Hook()
        {
            @Override
            public
            void preCopy(String sourceName, InputStream is, OutputStream os, File destinationFile)
                    throws IOException
            {
            }

            @Override
            public
            void postCopy(String sourceName, InputStream is, OutputStream os, File destinationFile)
                    throws IOException
            {
                if (!sourceName.equals("launcher"))
                    createBootstrap(os);
            }

        });

        binInstaller.install();

        // Mark the installed files as executable
        FileUtils.visitFiles(FileUtils.getSetExecutableVisitor(getLogger(), true, false), binInstaller.getDestinationFiles());

    }

    /**
     * Copy over any content from the configSource dir to the etc folder of the output
     *
     * @throws java.io.IOException For any error copying the configuration
     */
    private
    void installConfig()
            throws IOException
    {
        File etcDir = new File(outputDirectory, "etc");
        FileUtils.mkdirs(etcDir, getLogger());

        // A missing or unreadable configSource leaves etc empty without error.
        File srcDir = new File(configSource);
        if (srcDir.isDirectory() && srcDir.canRead()) {
            FileVisitor visitor = FileUtils.getCopyFileVisitor(getLogger(),
                                                               "Installed %s to " + etcDir.getPath(),
                                                               etcDir,
                                                               false);
            List<File> files = FileUtils.findFiles(srcDir, FileUtils.FILE_FILTER, false);
            FileUtils.visitFiles(visitor, files);
        }
    }

    /**
     * Add project artifact to the supplied Set
     *
     * @param appFiles Set to add the files
     * @param project  Maven project
     */
    private
    void addArtifact(Set<ComplexFile> appFiles,
                     MavenProject project)
    {

        Artifact artifact = project.getArtifact();
        if (artifact == null)
            return;

        File srcFile = artifact.getFile();
        if (srcFile == null)
            return;
        // The destination is a relative name made from the build's final name and the source
        // file's suffix.
        File dstFile = new File(project.getBuild().getFinalName() + "." +
                                        StringUtils.getFileSuffix(srcFile.getName()));

        // A project artifact that has not been packaged yet is skipped without error.
        if (srcFile.exists() && srcFile.isFile())
            appFiles.add(new SimpleComplexFile(srcFile, dstFile));
    }

    /**
     * Process the dependencies of a project adding any applicable artifacts to the supplied sets
     *
     * @param appFiles   Sets of application dependencies
     * @param coreFiles  Sets of Kernal Core dependencies
     * @param projectMap Map of Maven projects
     * @param project    The Current project (required to detect loops etc)
     *
     * @throws org.apache.maven.artifact.resolver.ArtifactResolutionException
     *                                         ArtifactResolutionException
     * @throws org.apache.maven.artifact.resolver.ArtifactNotFoundException
     *                                         ArtifactNotFoundException
     */
    private
    void processDependencies(Set<ComplexFile> appFiles,
                             Set<ComplexFile> coreFiles,
                             Map<String, MavenProject> projectMap,
                             MavenProject project)
            throws ArtifactResolutionException, ArtifactNotFoundException
    {

        // Projects are keyed by group and artifact id, ignoring version. This stops cycles and
        // repeat visits, so only the first version reached is recursed into.
        String key = project.getGroupId() + ":" + project.getArtifactId();
        if (projectMap.containsKey(key)) {
            return;
        } else {
            projectMap.put(key, project);
        }

        // The three views overlap; the set keeps each artifact once.
        Set<Artifact> artifacts = new HashSet<Artifact>();
        // Find the dependencies of a project
        Collection<Artifact> set = project.getDependencyArtifacts();
        if (set != null) {
            artifacts.addAll(set);
        }

        // Compiled dependencies
        set = project.getCompileArtifacts();
        if (set != null) {
            artifacts.addAll(set);
        }

        // Runtime Dependencies
        set = project.getRuntimeArtifacts();
        if (set != null) {
            artifacts.addAll(set);
        }

        if (artifacts == null || artifacts.isEmpty()) {
            getLog().warn("Empty " + key);
            return;
        }

        for (Artifact artifact : artifacts) {
            try {
                MavenProject proj = null;

                // For the synotraMicroKernel-core, try building the project from the pom that sits
                // next to its artifact
                if ("uk.org.synotra".equals(artifact.getGroupId()) && artifact.getArtifactId().startsWith("synotraMicroKernel-core")) {
                    File artFile = artifact.getFile();
                    File pomFile = new File(artFile.getParentFile(), StringUtils.stripFileSuffix(artFile.getName()) + ".pom");
                    try {
                        proj = mavenProjectBuilder.buildWithDependencies(pomFile,
                                                                         localRepository,
                                                                         new DefaultProfileManager(container, mavenProject.getProperties()));
                    } catch (ArtifactResolutionException are) {
                        proj = null;
                    } catch (ArtifactNotFoundException anfe) {
                        proj = null;
                    } catch (ProjectBuildingException pbe) {
                        proj = null;
                    }
                }

                // The repository is used when the kernel pom could not be built, and for every
                // other artifact.
                if (proj == null) {
                    proj = mavenProjectBuilder.buildFromRepository(artifact, remoteRepositories, localRepository, true);
                }

                // Destination name is the project's final name with the artifact's suffix
                String finalName = proj.getBuild().getFinalName() + "." + StringUtils.getFileSuffix(artifact.getFile().getName());
                SimpleComplexFile file = new SimpleComplexFile(artifact.getFile(), new File(finalName));

                // Now check if this is a synotra Micro Kernel artifact
                if ("uk.org.synotra".equals(proj.getGroupId()) && "synotraMicroKernel-core".equals(proj.getArtifactId())) {
                    kernelArtifact = artifact;
                    coreFiles.add(file);
                    processDependencies(coreFiles, coreFiles, projectMap, proj);
                } else {
                    // Otherwise it's an application library
                    appFiles.add(file);
                }
            } catch (ProjectBuildingException pbe) {
                // An artifact whose project cannot be built is kept under its own file name.
                // Inside the core recursion this set is coreFiles.
                appFiles.add(new SimpleComplexFile(artifact.getFile()));
            }
        }
    }

    /**
     * Process the lib folder populating it with the dependant jars of this microKernel app. The
     * files are installed individually (no nested archives).
     *
     * @throws java.io.IOException          For any error accessing the filesystem
     * @throws org.apache.maven.plugin.MojoFailureException
     *                                      where build requirements fail to be met.
     * @throws org.apache.maven.artifact.resolver.ArtifactNotFoundException
     *                                      If an artifact can't be found
     * @throws org.apache.maven.artifact.resolver.ArtifactResolutionException
     *                                      If an artifact can't be resolved
     */
    private
    void installLibraries()
            throws IOException, MojoFailureException,
                   ArtifactResolutionException, ArtifactNotFoundException
    {
        // Must match Bootstrap's appDir, which is lib/[applicationName] under home.
        File libDir = new File(outputDirectory, "lib/" + applicationName);
        FileUtils.mkdirs(libDir, getLogger());

        // We don't want any dependency of the kernel jar's to go into the application lib folder
        Set<ComplexFile> coreFiles = new HashSet<ComplexFile>();
        Set<ComplexFile> appFiles = new HashSet<ComplexFile>();

        // First add project artifact
        addArtifact(appFiles, mavenProject);

        // Then the dependencies
        Map<String, MavenProject> projectMap = new HashMap<String, MavenProject>();
        processDependencies(appFiles, coreFiles, projectMap, mavenProject);
        // Remove any core jar's
        appFiles.removeAll(coreFiles);

        // Copy to lib folders, then remove outdated versions of the same file
        FileUtils.visitFiles(FileUtils.getComplexCopyFileVisitor(getLogger(), "Installed %s to %s", libDir, false), appFiles);
        FileUtils.visitFiles(FileUtils.getComplexCopyFileVisitor(getLogger(), "Installed %s to %s", libDir.getParentFile(), false),
                             coreFiles);
        // Runs after both copies, so older versions left by earlier builds are removed. Only the
        // top level of each folder is scanned.
        cleanup(libDir);
        cleanup(libDir.getParentFile());
    }

    private
    void cleanup(File dir)
            throws IOException
    {
        List<File> files = FileUtils.findFiles(dir, FileUtils.JAR_FILTER, false);
        List<JarVersionFileOptimiser.OSGIVersion> versions = JarVersionFileOptimiser.toOSGIVersion(files);
        for (JarVersionFileOptimiser.OSGIVersion ver : JarVersionFileOptimiser.getOutdated(versions)) {
            File file = ver.getFile();
            getLog().info("Removing outdated file " + file.getPath());
            // A failed delete is not reported.
            file.delete();
        }
    }

    private
    void createBootstrap(OutputStream fos)
            throws IOException
    {
        // Build manifest
        Manifest manifest = new Manifest();
        // The manifest is empty; Bootstrap is not started through a Main-Class entry.
        JarOutputStream os = new JarOutputStream(fos, manifest);

        try {
            copy(os, "Bootstrap.class");
            // Bootstrap$1 is the anonymous FileFilter in createClassLoader. Bootstrap cannot run
            // without it.
            copy(os, "Bootstrap$1.class");
            // Write out the properties file that is used to capture the kernel core version
            os.putNextEntry(new JarEntry("uk/org/synotra/kernel/bootstrap.properties"));
            // Written in the platform default charset, for example "kernel.version=1.2\n".
            os.write(String.format("kernel.version=%s\n", kernelArtifact.getVersion()).getBytes());
            os.closeEntry();
            // Force the data out
            os.flush();
        } finally {
            // Finish the jar without closing the underlying stream
            os.finish();
        }
    }

    private
    void copy(JarOutputStream os, String name)
            throws IOException
    {
        // Read the class resource next to Bootstrap
        InputStream is = Bootstrap.class.getResourceAsStream(name);
        try {
            // Jar entry for the class
            os.putNextEntry(new JarEntry("uk/org/synotra/kernel/" + name));
            FileUtils.copy(is, os);
            os.closeEntry();
        } finally {
            is.close();
        }
    }

}
