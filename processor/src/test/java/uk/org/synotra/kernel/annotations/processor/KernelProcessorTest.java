/*
 * Tests the annotation processor end to end. Each test writes small sources in package p, compiles
 * them with the system javac into a fresh output folder, then checks the files the processors left
 * there. Most tests load the generated Spring XML descriptor into a bean factory, check its
 * definitions, and then create beans through a class loader over the compiled classes. compile and
 * load are the shared path; the processors field, when set before compile, replaces processor
 * discovery with an explicit list. Compile errors come back as message strings, so a test asserts
 * "[]" for success or the exact error text.
 */
package uk.org.synotra.kernel.annotations.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues.ValueHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Runs javac with the processors on the test class path over small sources and reads what they write.
 */
public class KernelProcessorTest
{

    /**
     * Surefire sets this property to the test class path. compile passes it as both class path and
     * processor path, so the sources can see the annotations and javac can find the processors.
     */
    private static final String CP = System.getProperty( "surefire.test.class.path" );
    /**
     * Location of the descriptor relative to an output folder; load and the lazy-init XPath check
     * both read it from there.
     */
    private static final String XML = "META-INF/services/uk.org.synotra.kernel.Kernel.xml";

    /**
     * Gives each test fresh folders that are deleted afterwards; compile also takes its source
     * folder from here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void beanDescriptorLoadsInSpring() throws Exception
    {
        File out = tmp.newFolder();
        // The source covers constructor injection of a reference and a value, setter injection of
        // each, init and destroy methods, an instance factory method, and a static factory on a
        // nested class.
        assertEquals( "[]", compile( out, "Svc", "@Bean(name = \"svc\") public class Svc {\n"
                + " public Object helper, other; public int size; public String greeting; public boolean begun;\n"
                + " public Svc(@Reference(\"helper\") Object h, @Value(\"7\") int n) { helper = h; size = n; }\n"
                + " @Reference(\"other\") public void setOther(Object o) { other = o; }\n"
                + " @Value(\"hello\") public void setGreeting(String g) { greeting = g; }\n"
                + " @Init public void begin() { begun = true; }\n"
                + " @Destroy public void end() {}\n"
                + " @Bean(name = \"child\") public Part child() { return new Part(); }\n"
                + " public static class Part { @Bean(name = \"part\") public static Part create() { return new Part(); } }\n"
                + "}" ).toString() );
        DefaultListableBeanFactory bf = load( out );

        BeanDefinition svc = bf.getBeanDefinition( "svc" );
        assertEquals( "p.Svc", svc.getBeanClassName() );
        assertEquals( "begin", svc.getInitMethodName() );
        assertEquals( "end", svc.getDestroyMethodName() );
        // lazyInit is not written, so the annotation's default (true) must not appear.
        assertFalse( svc.isLazyInit() );
        // Autowire candidacy stays at Spring's default of true.
        assertTrue( ((AbstractBeanDefinition) svc).isAutowireCandidate() );
        MutablePropertyValues props = svc.getPropertyValues();
        assertEquals( "other", ((RuntimeBeanReference) props.get( "other" )).getBeanName() );
        assertEquals( "hello", ((TypedStringValue) props.get( "greeting" )).getValue() );
        // One indexed argument per annotated constructor parameter, the reference and the value.
        assertEquals( 2, svc.getConstructorArgumentValues().getIndexedArgumentValues().size() );

        BeanDefinition child = bf.getBeanDefinition( "child" );
        // child is made by calling child() on the svc bean, so its definition carries no class
        // name of its own.
        assertEquals( "svc", child.getFactoryBeanName() );
        assertEquals( "child", child.getFactoryMethodName() );
        assertNull( child.getBeanClassName() );
        BeanDefinition part = bf.getBeanDefinition( "part" );
        // The nested class is named by its binary name with $, which is the form a class loader
        // resolves.
        assertEquals( "p.Svc$Part", part.getBeanClassName() );
        assertEquals( "create", part.getFactoryMethodName() );
        assertNull( part.getFactoryBeanName() );

        // The factory's default loader cannot see classes compiled into out, so a loader over out
        // is set, with the test loader as parent for the annotation and library types.
        bf.setBeanClassLoader( new URLClassLoader( new URL[]{ out.toURI().toURL() }, getClass().getClassLoader() ) );
        // The references are satisfied with plain strings, which the Object-typed fields accept.
        bf.registerSingleton( "helper", "H" );
        bf.registerSingleton( "other", "O" );
        Object bean = bf.getBean( "svc" );
        List<Object> fields = new ArrayList<>();
        // Reflection is needed because p.Svc exists only in the compiled output, not on the test's
        // own class path.
        for( String f : new String[]{ "helper", "other", "size", "greeting", "begun" } ) {
            fields.add( bean.getClass().getField( f ).get( bean ) );
        }
        // 7 is the boxed int from the @Value constructor argument; begun being true shows the
        // @Init method ran.
        assertEquals( Arrays.asList( "H", "O", 7, "hello", true ), fields );
        assertEquals( "p.Svc$Part", bf.getBean( "child" ).getClass().getName() );
        assertEquals( "p.Svc$Part", bf.getBean( "part" ).getClass().getName() );
    }

    @Test
    public void factoryMethodParametersBelongToItsBeanInTheirOrder() throws Exception
    {
        File out = tmp.newFolder();
        // The factory method's value parameter comes before its reference parameter, which is the
        // order under test.
        assertEquals( "[]", compile( out, "Shop", "@Bean(name = \"shop\") public class Shop {\n"
                + " public final String name; public Shop(@Value(\"corner\") String name) { this.name = name; }\n"
                + " @Bean(name = \"price\") public String price(@Value(\"10\") String amount, @Reference(\"currency\") String currency)"
                + " { return amount + currency + name; }\n"
                + "}" ).toString() );
        DefaultListableBeanFactory bf = load( out );
        // Each bean keeps only its own parameters: one for the Shop constructor, two for price,
        // none mixed between them.
        assertEquals( 1, bf.getBeanDefinition( "shop" ).getConstructorArgumentValues().getArgumentCount() );
        assertEquals( 2, bf.getBeanDefinition( "price" ).getConstructorArgumentValues().getArgumentCount() );

        bf.setBeanClassLoader( new URLClassLoader( new URL[]{ out.toURI().toURL() }, getClass().getClassLoader() ) );
        // Trace: Shop is built with name "corner", then price("10", "GBP") returns "10" + "GBP" +
        // "corner".
        bf.registerSingleton( "currency", "GBP" );
        // The reference is the second parameter although references are generated first.
        assertEquals( "10GBPcorner", bf.getBean( "price" ) );
    }

    @Test
    public void staticFactoryMethodIsCalledOnItsDeclaringType() throws Exception
    {
        File out = tmp.newFolder();
        // epochZone is static, so its definition has to name class Clock rather than the
        // clockFactory bean.
        assertEquals( "[]", compile( out, "Clock", "@Bean(name = \"clockFactory\") public class Clock {\n"
                + " @Bean(name = \"epochZone\") public static java.time.ZoneId epochZone() { return java.time.ZoneOffset.UTC; }\n"
                + "}" ).toString() );
        DefaultListableBeanFactory bf = load( out );
        bf.setBeanClassLoader( new URLClassLoader( new URL[]{ out.toURI().toURL() }, getClass().getClassLoader() ) );
        assertEquals( java.time.ZoneOffset.UTC, bf.getBean( "epochZone" ) );
    }

    @Test
    public void serviceBeanIsEagerAndWebApplicationGetsHttpContext() throws Exception
    {
        File out = tmp.newFolder();
        // The annotations in sub-packages are fully qualified because compile only imports the top
        // annotations package.
        assertEquals( "[]", compile( out,
                "Eager", "@ServiceBean(name = \"eager\") public class Eager {}",
                "Shop", "@uk.org.synotra.kernel.annotations.web.WebApplication(name = \"shop\", contextPath = \"/shop\","
                        + " actions = { \"a1\", \"a2\" }) public class Shop {}" ).toString() );

        // Spring reads a missing lazy-init as false too, so the attribute itself is checked.
        assertEquals( "false", XPathFactory.newInstance().newXPath().evaluate( "//*[@name='eager']/@lazy-init",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( out, XML ) ) ) );

        DefaultListableBeanFactory bf = load( out );
        assertEquals( "p.Eager", bf.getBeanDefinition( "eager" ).getBeanClassName() );
        BeanDefinition shop = bf.getBeanDefinition( "shop" );
        assertEquals( "p.Shop", shop.getBeanClassName() );
        List<String> actions = new ArrayList<>();
        // The actions become a list of bean references, one per entry, in declared order.
        for( Object ref : (List<?>) shop.getPropertyValues().get( "actions" ) ) {
            actions.add( ((RuntimeBeanReference) ref).getBeanName() );
        }
        assertEquals( Arrays.asList( "a1", "a2" ), actions );

        // A second bean named after the application with _http appended is produced by calling
        // createHttpContext on the httpServer bean.
        BeanDefinition http = bf.getBeanDefinition( "shop_http" );
        assertEquals( "httpServer", http.getFactoryBeanName() );
        assertEquals( "createHttpContext", http.getFactoryMethodName() );
        List<ValueHolder> args = http.getConstructorArgumentValues().getGenericArgumentValues();
        // The generic arguments are the context path as a string, then a reference to the
        // application bean.
        assertEquals( 2, args.size() );
        assertEquals( "/shop", ((TypedStringValue) args.get( 0 ).getValue()).getValue() );
        assertEquals( "shop", ((RuntimeBeanReference) args.get( 1 ).getValue()).getBeanName() );
        // Only the http context is generated for this application, no https one.
        assertFalse( bf.containsBeanDefinition( "shop_https" ) );
    }

    @Test
    public void existingDescriptorIsMerged() throws Exception
    {
        File out = tmp.newFolder();
        // The first compile writes one and two into out.
        assertEquals( "[]", compile( out, "One", "@Bean(name = \"one\") public class One {}",
                                     "Two", "@Bean(name = \"two\") public class Two {}" ).toString() );
        // The second compile into the same out adds three and gives the name two to a different
        // class.
        assertEquals( "[]", compile( out, "Three", "@Bean(name = \"three\") public class Three {}",
                                     "NewTwo", "@Bean(name = \"two\") public class NewTwo {}" ).toString() );

        DefaultListableBeanFactory bf = load( out );
        // Three definitions: one survives from the earlier descriptor, two is replaced by the
        // newer class, and three is added.
        assertEquals( 3, bf.getBeanDefinitionCount() );
        assertEquals( "p.One", bf.getBeanDefinition( "one" ).getBeanClassName() );
        assertEquals( "p.NewTwo", bf.getBeanDefinition( "two" ).getBeanClassName() );
        assertEquals( "p.Three", bf.getBeanDefinition( "three" ).getBeanClassName() );
    }

    /**
     * Writes the source of a bean in the first round, so that the compilation has a second round.
     */
    @SupportedAnnotationTypes( "*" )
    public static class LaterBeanWriter
            extends AbstractProcessor
    {

        /**
         * process runs in every round, including the last. The flag makes the source be created
         * only once, as a second createSourceFile for p.Later would fail in the Filer.
         */
        private boolean written;

        @Override
        public SourceVersion getSupportedSourceVersion()
        {
            return SourceVersion.latestSupported();
        }

        @Override
        public boolean process( Set<? extends TypeElement> annotations, RoundEnvironment env )
        {
            if( !written ) {
                written = true;
                // Creating a source file makes javac run another round that compiles p.Later.
                try( Writer w = processingEnv.getFiler().createSourceFile( "p.Later" ).openWriter() ) {
                    w.write( "package p; @uk.org.synotra.kernel.annotations.Bean(name = \"later\") public class Later {}" );
                } catch( IOException ex ) {
                    throw new UncheckedIOException( ex );
                }
            }
            // Returning false leaves the annotations unclaimed, so with "*" supported,
            // KernelProcessor still receives them.
            return false;
        }

    }

    @Test
    public void beansOfLaterRoundsJoinTheDescriptor() throws Exception
    {
        File out = tmp.newFolder();
        // JUnit builds a new test instance for each test, so this list applies only here; the
        // other tests keep null and use discovery.
        processors = Arrays.asList( new LaterBeanWriter(), new KernelProcessor() );
        assertEquals( "[]", compile( out, "One", "@Bean(name = \"one\") public class One {}" ).toString() );

        DefaultListableBeanFactory bf = load( out );
        assertEquals( "p.One", bf.getBeanDefinition( "one" ).getBeanClassName() );
        // A bean from the second round sits beside the first-round bean, so the descriptor covers
        // every round.
        assertEquals( "p.Later", bf.getBeanDefinition( "later" ).getBeanClassName() );
    }

    @Test
    public void initOutsideBeanIsCompileError() throws Exception
    {
        // The processor reports @Init on a class without @Bean as a compile error with exactly
        // this text.
        assertEquals( "[Cannot use @Init here as the parent class is not annotated by @Bean]",
                      compile( tmp.newFolder(), "Plain", "public class Plain { @Init public void go() {} }" ).toString() );
    }

    @Test
    public void serviceFilesListImplementations() throws Exception
    {
        File out = tmp.newFolder();
        // Both the service interface and its implementation are nested classes, to check naming.
        assertEquals( "[]", compile( out,
                "Api", "public class Api { public interface Spi {} }",
                "Outer", "public class Outer { @uk.org.synotra.annotations.Service(Api.Spi.class)"
                         + " public static class Impl implements Api.Spi {} }",
                "Act", "@uk.org.synotra.kernel.annotations.management.ManagementAction(name = \"act\", menu = \"M\", label = \"L\")"
                       + " public class Act {}" ).toString() );

        // The service file is named after the interface's binary name and lists the
        // implementation's binary name, the form ServiceLoader expects.
        assertEquals( Arrays.asList( "p.Outer$Impl" ),
                      Files.readAllLines( new File( out, "META-INF/services/p.Api$Spi" ).toPath() ) );
        // For management actions the file lists the action name, not the class name.
        assertEquals( Arrays.asList( "act" ), Files.readAllLines(
                new File( out, "META-INF/services/uk.org.synotra.kernel.annotations.management.ManagementAction" ).toPath() ) );
    }

    /**
     * The processors that compile runs, or null for those on the class path.
     */
    private List<Processor> processors;

    /**
     * Compiles the named sources of package p into out and returns the error messages.
     */
    private List<String> compile( File out, String... nameAndSource ) throws Exception
    {
        // Sources go in their own folder so they never mix with the compiled output in out.
        File src = tmp.newFolder();
        List<File> files = new ArrayList<>();
        // Arguments come in pairs, a file name at even indexes and its body at odd ones; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for( int i = 0; i < nameAndSource.length; i += 2 ) {
            File f = new File( src, nameAndSource[i] + ".java" );
            // Each body gets the package line and the annotations wildcard import prepended, so
            // test sources can use short annotation names.
            Files.write( f.toPath(), ("package p;\nimport uk.org.synotra.kernel.annotations.*;\n" + nameAndSource[i + 1])
                    .getBytes( StandardCharsets.UTF_8 ) );
            files.add( f );
        }
        // Returns null when running on a runtime without a compiler.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try( StandardJavaFileManager fm = javac.getStandardFileManager( null, null, StandardCharsets.UTF_8 ) ) {
            // -d makes out the class output, where both classes and processor-written resources
            // such as the descriptor land.
            JavaCompiler.CompilationTask task = javac.getTask( null, fm, diagnostics, Arrays.asList( "-classpath", CP, "-processorpath", CP, "-d", out.getPath() ),
                                                               null, fm.getJavaFileObjectsFromFiles( files ) );
            // An explicit list replaces discovery on the processor path.
            if( processors != null ) {
                task.setProcessors( processors );
            }
            // The boolean result is ignored; success is judged only by the ERROR diagnostics
            // collected below, and warnings are dropped.
            task.call();
        }
        List<String> errors = new ArrayList<>();
        for( Diagnostic<?> d : diagnostics.getDiagnostics() ) {
            if( d.getKind() == Diagnostic.Kind.ERROR ) {
                // A null locale gives the message in the default locale.
                errors.add( d.getMessage( null ) );
            }
        }
        return errors;
    }

    /**
     * Only registers definitions and creates no beans, so the classes need not be loadable until
     * getBean is called.
     */
    private static DefaultListableBeanFactory load( File out )
    {
        DefaultListableBeanFactory bf = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader( bf ).loadBeanDefinitions( new FileSystemResource( new File( out, XML ) ) );
        return bf;
    }
}
