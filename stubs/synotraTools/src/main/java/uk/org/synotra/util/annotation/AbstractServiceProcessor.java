/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.annotation;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileManager;
import javax.tools.StandardLocation;

import uk.org.synotra.util.javac.JavacUtils;

/**
 * An annotation processor that lists what it finds in META-INF/services files of the class output. Each file keeps
 * the entries it already had.
 */
public abstract class AbstractServiceProcessor
        extends AbstractProcessor
{

    /**
     * Entries to write, by service name.
     */
    private final Map<String, Set<String>> services = new TreeMap<>();

    /**
     * The annotation that {@link #process(Set, RoundEnvironment)} hands to {@link #processAnnotation}.
     */
    protected abstract Class<? extends Annotation> getAnnotationClass();

    protected abstract void processAnnotation( JavacUtils utils, Element element );

    /**
     * The file name, under META-INF/services, of the service with this name.
     */
    protected abstract String getServiceName( String name );

    /**
     * JAXB and ServiceLoader find implementations through the context class loader, which inside a build tool
     * does not see this processor's class path: it is made the processor's own loader.
     */
    @Override
    public synchronized void init( final ProcessingEnvironment processingEnv )
    {
        super.init( processingEnv );
        Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
    }

    @Override
    public SourceVersion getSupportedSourceVersion()
    {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process( final Set<? extends TypeElement> annotations, final RoundEnvironment env )
    {
        JavacUtils utils = new JavacUtils( processingEnv, env );
        if( env.processingOver() ) {
            return false;
        }
        Set<? extends Element> elements = env.getElementsAnnotatedWith( getAnnotationClass() );
        for( Element element : elements ) {
            processAnnotation( utils, element );
        }
        try {
            writeServices( utils );
        }
        catch( IOException ex ) {
            utils.messager.printMessage( Diagnostic.Kind.ERROR, String.valueOf( ex.getMessage() ) );
        }
        return !elements.isEmpty();
    }

    protected void registerService( final JavacUtils utils, final String name, final String entry )
    {
        services.computeIfAbsent( name, k -> new LinkedHashSet<>() ).add( entry );
        utils.messager.printMessage( Diagnostic.Kind.NOTE, "Registering " + entry + " as " + name );
    }

    /**
     * Writes every registered service file, after the entries that it already holds.
     */
    protected void writeServices( final JavacUtils utils )
            throws IOException
    {
        for( Map.Entry<String, Set<String>> service : services.entrySet() ) {
            File file = getResourceFile( StandardLocation.CLASS_OUTPUT, "META-INF/services/" + getServiceName( service.getKey() ) );
            Set<String> entries = new LinkedHashSet<>();
            if( file.exists() ) {
                for( String line : Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 ) ) {
                    if( !line.trim().isEmpty() ) {
                        entries.add( line.trim() );
                    }
                }
            }
            entries.addAll( service.getValue() );
            file.getParentFile().mkdirs();
            Files.write( file.toPath(), entries, StandardCharsets.UTF_8 );
        }
    }

    /**
     * The file behind a resource of the location, whether it exists or not.
     */
    protected File getResourceFile( final JavaFileManager.Location location, final String name )
            throws IOException
    {
        return new File( processingEnv.getFiler().getResource( location, "", name ).toUri() );
    }

}
