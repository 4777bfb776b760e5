/*
 * Turns the kernel annotations found during compilation into a Spring-schema beans XML document at
 * META-INF/services/uk.org.synotra.kernel.Kernel.xml under the class output. In each round,
 * process reloads the beans that file already holds into beanIds, then walks the Generator
 * constants in declaration order. Each constant asks the round for the elements carrying its
 * annotation and builds or amends Bean objects. The creating constants record each new bean both
 * by element (beans) and by name (beanIds). The later constants look a bean up through beans and
 * add lifecycle methods, factory settings, constructor arguments or properties, so they must run
 * after the creators. Finally every bean in beanIds is marshalled back into the same file.
 */
package uk.org.synotra.kernel.annotations.processor;

import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.springframework.schema.beans.Bean;
import org.springframework.schema.beans.Beans;
import org.springframework.schema.beans.ConstructorArg;
import org.springframework.schema.beans.DefaultableBoolean;
import org.springframework.schema.beans.List;
import org.springframework.schema.beans.ListOrSetType;
import org.springframework.schema.beans.Property;
import org.springframework.schema.beans.PropertyType;
import org.springframework.schema.beans.Ref;

import uk.org.synotra.kernel.annotations.BeanFactory;
import uk.org.synotra.kernel.annotations.Destroy;
import uk.org.synotra.kernel.annotations.FactoryMethod;
import uk.org.synotra.kernel.annotations.Init;
import uk.org.synotra.kernel.annotations.Reference;
import uk.org.synotra.kernel.annotations.Value;
import uk.org.synotra.kernel.annotations.management.ManagementAction;
import uk.org.synotra.kernel.annotations.management.ManagementPlugin;
import uk.org.synotra.kernel.annotations.web.WebAction;
import uk.org.synotra.kernel.annotations.web.WebApplication;
import uk.org.synotra.util.annotation.AbstractServiceProcessor;
import uk.org.synotra.util.annotation.AnnotationProcessorUtils;
import uk.org.synotra.util.javac.JavacUtils;
import uk.org.synotra.util.string.StringUtils;

/**
 * Javac annotation processor to compile all the annotations in the microKernel as defined Meta-Data into the
 * microKernel XML file.
 */
@SupportedSourceVersion(SourceVersion.RELEASE_6)
@SupportedAnnotationTypes({"uk.org.synotra.kernel.annotations.Bean",
                           "uk.org.synotra.kernel.annotations.BeanFactory",
                           "uk.org.synotra.kernel.annotations.Consumes",
                           "uk.org.synotra.kernel.annotations.Destroy",
                           "uk.org.synotra.kernel.annotations.FactoryMethod",
                           "uk.org.synotra.kernel.annotations.Init",
                           "uk.org.synotra.kernel.annotations.PostInit",
                           "uk.org.synotra.kernel.annotations.Reference",
                           "uk.org.synotra.kernel.annotations.Value",
                           "uk.org.synotra.kernel.annotations.management.ManagementAction",
                           "uk.org.synotra.kernel.annotations.management.ManagementPlugin",
                           "uk.org.synotra.kernel.annotations.web.WebAction",
                           "uk.org.synotra.kernel.annotations.web.WebApplication"
})
public class KernelProcessor
        extends AbstractServiceProcessor
{

    /**
     * Bean meta data from classes so we can reference for other component generators.
     */
    private Map<Element, Bean> beans;

    /**
     * All beans that are in the deployment (including previous runs at present) (id -> bean)
     */
    private Map<String, Bean> beanIds;

    @Override
    protected Class<? extends Annotation> getAnnotationClass()
    {
        return null;
    }

    @Override
    protected void processAnnotation( final JavacUtils utils,
                                      final Element element )
    {
    }

    // Service names are the interface names passed through unchanged.
    @Override
    protected String getServiceName( final String interfaceName )
    {
        return interfaceName;
    }

    /**
     * Enum to handle each annotation one by one so we can track an Elements XML meta data. This enum is needed as each
     * annotation gives additional Meta-data and we have to track those.
     */
    private enum Generator
    {

        /**
         * Method to process meta-data for a {@link uk.org.synotra.kernel.annotations.Bean} annotation
         */
        BEAN( uk.org.synotra.kernel.annotations.Bean.class )
        {
            // Builds a bean from the name, lazyInit, autowire and autowireCandidate attributes of
            // @Bean, then works out where the instance comes from, depending on whether a class or
            // a method carries the annotation.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                Bean bean = new Bean();
                String v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "name" );
                // name (from annotation)
                bean.setName( v );

                // lazyInit (from annotation)
                bean.setLazyInit( getAttributeDefaultableBoolean( element, "lazyInit" ) );

                // autowire (from annotation)
                v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "autowire" );
                // autowire is copied only when non-empty, so an unset attribute leaves the field
                // unset on the bean.
                if ( StringUtils.isStringNotEmpty( v ) ) {
                    bean.setAutowire( v );
                }
                DefaultableBoolean d = getAttributeDefaultableBoolean( element, "autowireCandidate" );
                // An absent attribute (null) or DEFAULT leaves autowireCandidate untouched, so
                // only an explicit choice is written; for example, FALSE reaches
                // setAutowireCandidate(false).
                if ( d != null && d != DefaultableBoolean.DEFAULT ) {
                    bean.setAutowireCandidate( d == DefaultableBoolean.TRUE );
                }

                // Stored under the element so the later generators (DESTROY, INIT, REFERENCE,
                // VALUE and the rest) can find it through getBean. It is also stored under its
                // name so writeBeans emits it. An entry already under that name, such as one read
                // back from the existing file, is replaced.
                processor.beans.put( element, bean );
                processor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel Bean " + bean.getName() );

                // The equality test below treats the annotated-class case as the one where this
                // lookup returns the element itself; for a method it yields the declaring class.
                TypeElement type = JavacUtils.findEnclosingTypeElement( element );

                // An annotated type uses its own class, an annotated method becomes the bean's factory method
                if ( type.equals( element ) ) {
                    bean.setClazz( type.getQualifiedName().toString() );
                }
                else if ( element instanceof Symbol.MethodSymbol ) {
                    Symbol.MethodSymbol method = Symbol.MethodSymbol.class.cast( element );
                    bean.setFactoryMethod( method.getSimpleName().toString() );

                    // A static factory method is called on a class, which here is the flat name of
                    // the method's return type; a nested return type therefore gives a name such
                    // as pkg.Outer$Inner.
                    if ( method.isStatic() ) {
                        bean.setClazz( method.getReturnType().asElement().flatName().toString() );
                    }
                    else {
                        // An instance factory method is invoked on another bean, namely the @Bean
                        // name of the enclosing class. When that name is empty, the error is
                        // attached to the method and a note to the class.
                        v = AnnotationProcessorUtils.getAttributeString( type, getAnnotationClass(), "name" );
                        if ( StringUtils.isStringEmpty( v ) ) {
                            utils.messager.printMessage( Diagnostic.Kind.ERROR, "Parent bean has no name", element );
                            utils.messager.printMessage( Diagnostic.Kind.NOTE, "Parent bean definition is here", type );
                        }
                        else {
                            bean.setFactoryBean( v );
                        }
                    }
                }
                else {
                    // Fields, parameters and other element kinds cannot supply an instance, so
                    // they are rejected. The bean was already put into both maps above and stays
                    // there without a class.
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Only type or methods can be annotated", element );
                }

            }

        },
        /**
         * Method to process meta-data for a {@link ManagementAction} annotation
         */
        MANAGEMENTACTION( ManagementAction.class )
        {
            // Registers the enclosing class as a bean that is always lazily initialised, and
            // passes its name to registerService under the ManagementAction class name.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                Bean bean = new Bean();
                String v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "name" );
                // name (from annotation)
                bean.setName( v );
                // Always create these
                bean.setLazyInit( DefaultableBoolean.TRUE );

                // Registered in both maps just like a @Bean bean, so @Init, @Destroy, @Reference
                // and @Value on the same class attach to it as well.
                processor.beans.put( element, bean );
                processor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel ManagementAction " + bean.getName() );
                bean.setClazz( JavacUtils.findEnclosingTypeElement( element ).getQualifiedName().toString() );

                processor.registerService( utils, ManagementAction.class.getName(), bean.getName() );
            }
        },
        /**
         * Method to process meta-data for a {@link ManagementPlugin} annotation
         */
        MANAGEMENTPLUGIN( ManagementPlugin.class )
        {
            // Follows the same steps as MANAGEMENTACTION, but the service registration is made
            // under the ManagementPlugin class name.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                Bean bean = new Bean();
                String v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "name" );
                // name (from annotation)
                bean.setName( v );
                // Always create these
                bean.setLazyInit( DefaultableBoolean.TRUE );

                processor.beans.put( element, bean );
                processor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel ManagementPlugin " + bean.getName() );
                bean.setClazz( JavacUtils.findEnclosingTypeElement( element ).getQualifiedName().toString() );

                processor.registerService( utils, ManagementPlugin.class.getName(), bean.getName() );
            }
        },
        /**
         * Method to process meta-data for an {@link WebAction} annotation
         */
        WEBACTION( WebAction.class )
        {
            // A WebAction bean is initialised eagerly unless its lazyInit attribute is TRUE. TRUE
            // yields DEFAULT, which hands the choice to the container, while FALSE, DEFAULT or an
            // absent attribute (null) all yield FALSE.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                Bean bean = new Bean();
                String v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "name" );
                // name (from annotation)
                bean.setName( v );

                // lazyInit (from annotation)
                if ( getAttributeDefaultableBoolean( element, "lazyInit" ) == DefaultableBoolean.TRUE ) {
                    // Leave lazy-init to the container default
                    bean.setLazyInit( DefaultableBoolean.DEFAULT );
                }
                else {
                    // Otherwise force eager initialisation
                    bean.setLazyInit( DefaultableBoolean.FALSE );
                }

                processor.beans.put( element, bean );
                processor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebAction " + bean.getName() );
                // The bean class is always the enclosing type, even when the annotation sits on a
                // member.
                bean.setClazz( JavacUtils.findEnclosingTypeElement( element ).getQualifiedName().toString() );

            }
        },
        /**
         * Method to process meta-data for an {@link WebApplication} annotation
         */
        WEBAPPLICATION( WebApplication.class )
        {
            // Creates the application bean and gives it an actions property that lists references
            // to the named action beans. It then adds one web-context bean for each protocol that
            // is enabled.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                // name (from annotation)
                final String beanName = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "name" );
                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebApplication " + beanName );

                Bean bean = new Bean();
                bean.setName( beanName );

                processor.beans.put( element, bean );
                processor.beanIds.put( bean.getName(), bean );

                // Now add the actions property
                PropertyType p = new PropertyType();
                Property property = new Property( p );
                p.setName( "actions" );
                // With actions = {"cart", "checkout"}, the property value becomes a list of two
                // ref elements, with bean="cart" and bean="checkout" in that order.
                p.setChildren( getAttributeReferenceList( element, "actions" ) );
                bean.getChildren().add( property );

                bean.setClazz( JavacUtils.findEnclosingTypeElement( element ).getQualifiedName().toString() );

                // http is on unless explicitly FALSE, so a missing attribute (null) still creates
                // a context, whereas https needs an explicit TRUE. For a bean named "shop" with
                // both enabled, this adds the beans "shop_http" and "shop_https".
                if ( getAttributeDefaultableBoolean( element, "http" ) != DefaultableBoolean.FALSE ) {
                    createWebContext( processor, utils, element, beanName + "_http", false, bean );
                }
                if ( getAttributeDefaultableBoolean( element, "https" ) == DefaultableBoolean.TRUE ) {
                    createWebContext( processor, utils, element, beanName + "_https", true, bean );
                }
            }
        },
        /**
         * Method to process meta-data for an {@link Destroy} annotation
         */
        DESTROY( Destroy.class )
        {
            // Records the simple name of the annotated method as the destroy method of the bean
            // that getBean finds. A second @Destroy for the same bean is reported instead of
            // overwriting the first.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Destroy here as the parent class is not annotated by @Bean", element );
                }
                else if ( StringUtils.isStringNotEmpty( bean.getDestroyMethod() ) ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getDestroyMethod() + " annotated with @Destroy", element );
                }
                else {
                    bean.setDestroyMethod( element.getSimpleName().toString() );
                }
            }
        },
        /**
         * Method to process meta-data for an {@link BeanFactory} annotation
         */
        BEAN_FACTORY( BeanFactory.class )
        {
            // Replaces direct instantiation: the class is cleared, and the factory bean and
            // factory method come from the annotation's factory and method attributes. A bean that
            // already has a factory method, such as one BEAN built from an annotated method, is
            // refused.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @FactoryMethod here as the parent class is not annotated by @Bean", element );
                }
                else if ( StringUtils.isStringNotEmpty( bean.getFactoryMethod() ) ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getFactoryMethod() + " as a factory method", element );
                }
                else {
                    bean.setClazz( null );
                    bean.setFactoryBean( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "factory" ) );
                    bean.setFactoryMethod( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "method" ) );
                }
            }
        },
        /**
         * Method to process meta-data for an {@link FactoryMethod} annotation
         */
        FACTORY_METHOD( FactoryMethod.class )
        {
            // Names the annotated method as the bean's factory method and keeps the bean's class,
            // so the method is invoked on that class. A bean that already has a factory method is
            // refused.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @FactoryMethod here as the parent class is not annotated by @Bean", element );
                }
                else if ( StringUtils.isStringNotEmpty( bean.getFactoryMethod() ) ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getFactoryMethod() + " as a factory method", element );
                }
                else {
                    bean.setFactoryMethod( element.getSimpleName().toString() );
                }
            }
        },
        /**
         * Method to process meta-data for an {@link Init} annotation
         */
        INIT( Init.class )
        {
            // Works like DESTROY but for the init method; only the first @Init found for a bean is
            // kept.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Init here as the parent class is not annotated by @Bean", element );
                }
                else if ( StringUtils.isStringNotEmpty( bean.getInitMethod() ) ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getInitMethod() + " annotated with @Init", element );
                }
                else {
                    bean.setInitMethod( element.getSimpleName().toString() );
                }
            }
        },
        /**
         * Method to process the inject a {@link Reference} annotation
         */
        REFERENCE( Reference.class )
        {
            // A variable element becomes a constructor argument that references the bean named by
            // value. A method becomes a property whose name is StringUtils.beanAccessor applied to
            // the method name. Any other element kind is ignored without a message. Constructor
            // arguments are appended in the order the elements are visited.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Reference here as the parent class is not annotated by @Bean", element );
                }
                else if ( element instanceof Symbol.VarSymbol ) {
                    ConstructorArg carg = new ConstructorArg();
                    carg.setRefShortcut( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "value" ) );
                    bean.getChildren().add( carg );
                }
                else if ( element instanceof Symbol.MethodSymbol ) {
                    PropertyType p = new PropertyType();
                    Property property = new Property( p );
                    p.setName( StringUtils.beanAccessor( element.getSimpleName().toString() ) );
                    p.setRefShortcut( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "value" ) );
                    bean.getChildren().add( property );
                }
            }
        },
        /**
         * Method to process the inject a {@link Value} annotation
         */
        VALUE( Value.class )
        {
            // Mirrors REFERENCE, but the constructor argument or property carries the literal text
            // of value instead of a bean reference.
            @Override
            public void processAnnotation( final KernelProcessor processor,
                                           final JavacUtils utils,
                                           final Element element )
            {
                final Bean bean = getBean( processor, element );
                if ( bean == null ) {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Value here as the parent class is not annotated by @Bean", element );
                }
                else if ( element instanceof Symbol.VarSymbol ) {
                    ConstructorArg carg = new ConstructorArg();
                    carg.setValueShortcut( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "value" ) );
                    bean.getChildren().add( carg );
                }
                else if ( element instanceof Symbol.MethodSymbol ) {
                    PropertyType p = new PropertyType();
                    p.setName( StringUtils.beanAccessor( element.getSimpleName().toString() ) );
                    p.setValueShortcut( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "value" ) );
                    bean.getChildren().add( new Property( p ) );
                }
            }
        };

        /**
         * Annotation class that this enum processor handles.
         */
        private final Class<? extends Annotation> annotationClass;

        /**
         * @param annotation the annotation handled by this processor
         */
        private Generator( final Class<? extends Annotation> annotation )
        {
            this.annotationClass = annotation;
        }

        /**
         * @return the type of {@link Annotation} this enum processor processes.
         */
        public final Class<? extends Annotation> getAnnotationClass()
        {
            return annotationClass;
        }

        /**
         * Find the {@link Bean} metadata for the element, falling back to its enclosing type
         *
         * @return Element's bean metadata or null if not set
         */
        protected final Bean getBean( final KernelProcessor processor,
                                      final Element element )
        {
            // Looks first at the element itself, which matches a method annotated with @Bean, then
            // at its enclosing type, which matches the members of a @Bean class. Because readBeans
            // empties beans every round, a class annotated only in an earlier round is not found
            // here.
            Bean bean = processor.beans.get( element );
            if ( bean == null ) {
                bean = processor.beans.get( JavacUtils.findEnclosingTypeElement( element ) );
            }
            return bean;
        }

        protected final DefaultableBoolean getAttributeDefaultableBoolean( final Element element,
                                                                           final String attribute )
        {
            // Returns null when no Attribute is found, which lets callers tell an absent attribute
            // apart from DEFAULT. Otherwise the text of the value is mapped through
            // DefaultableBoolean.fromValue.
            Attribute a = AnnotationProcessorUtils.getAttribute( element, annotationClass, attribute );
            return a == null ? null : DefaultableBoolean.fromValue( a.getValue().toString() );
        }

        protected final List getAttributeStringList( final Element element,
                                                     final String attribute )
        {
            String[] a = AnnotationProcessorUtils.getAttributeStringArray( element, annotationClass, attribute );
            if ( a == null ) {
                return null;
            }
            else {
                ListOrSetType ls = new ListOrSetType();
                List v = new List( ls );
                for ( String s : a ) {
                    org.springframework.schema.beans.Value value = new org.springframework.schema.beans.Value();
                    value.setType( s );
                    ls.getBeanOrRefOrIdref().add( value );
                }
                return v;
            }
        }

        protected final List getAttributeReferenceList( final Element element,
                                                        final String attribute )
        {
            // Returns null when the attribute yields no array; otherwise it builds one Ref per
            // name, in array order.
            String[] a = AnnotationProcessorUtils.getAttributeStringArray( element, annotationClass, attribute );
            if ( a == null ) {
                return null;
            }
            else {
                ListOrSetType ls = new ListOrSetType();
                List v = new List( ls );
                for ( String s : a ) {
                    Ref value = new Ref();
                    value.setBean( s );
                    ls.getBeanOrRefOrIdref().add( value );
                }
                return v;
            }
        }

        /**
         * The default process method. This is overridden by the enum constants
         */
        public void processAnnotation( final KernelProcessor processor,
                                       final JavacUtils utils,
                                       final Element element )
        {
        }

        /**
         * Create a web context bean that serves the given service bean
         */
        protected final void createWebContext( final KernelProcessor processor,
                                               final JavacUtils utils,
                                               final Element element,
                                               final String ctxBeanName,
                                               final boolean secure,
                                               final Bean serviceBean )
        {
            // The context bean is obtained by calling createHttpContext or createHttpsContext on
            // the web server bean. The context path is the first constructor argument and a
            // reference to the service bean the second. The bean goes only into beanIds, not
            // beans, so no annotation-driven generator can attach to it.
            Bean bean = new Bean();
            bean.setName( ctxBeanName );
            utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebContext " + bean.getName() );
            processor.beanIds.put( bean.getName(), bean );

            String v = AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "webserver" );
            if ( StringUtils.isStringEmpty( v ) ) {
                // A missing or empty webserver attribute falls back to the bean named httpServer.
                v = "httpServer";
            }
            bean.setFactoryBean( v );
            bean.setFactoryMethod( secure ? "createHttpsContext" : "createHttpContext" );
            ConstructorArg carg = new ConstructorArg();
            carg.setValueShortcut( AnnotationProcessorUtils.getAttributeString( element, getAnnotationClass(), "contextPath" ) );
            bean.getChildren().add( carg );
            carg = new ConstructorArg();
            carg.setRefShortcut( serviceBean.getName() );
            bean.getChildren().add( carg );
        }
    }

    /**
     * The bean maps are rebuilt on each round as the annotation processor keeps it around for the next round.
     *
     * @return true if any supported annotation was found
     */
    @Override
    public boolean process( final Set<? extends TypeElement> annotations,
                            final RoundEnvironment roundEnv )
    {
        // Built before the processingOver check; the final round then returns without reading or
        // writing anything.
        JavacUtils utils = new JavacUtils( processingEnv, roundEnv );

        if ( roundEnv.processingOver() ) {
            return false;
        }

        // readBeans also empties both maps, so nothing survives from the previous round's elements
        // except what is reloaded from the file.
        try {
            // Read existing metadata
            readBeans( utils );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            utils.messager.printMessage( Diagnostic.Kind.ERROR, ex.getMessage() );
            // If the file exists but cannot be opened, the round stops with an error before any
            // generator runs.
            return false;
        }

        // false means new classes haven't been generated
        boolean changed = false;

        // Process each annotation
        for ( Generator a: Generator.values() ) {
            // values() returns the constants in declaration order, so BEAN and the other creators
            // fill beans before DESTROY, INIT, REFERENCE and VALUE look beans up. The
            // non-short-circuit |= makes every generator run even after changed becomes true.
            changed |= this.process( utils, a );
        }

        // The file is rewritten even when no annotated element was found this round. writeServices
        // runs only if writeBeans completes without throwing.
        try {

            // Now write the beans to the xml file.
            writeBeans( utils );
            writeServices( utils );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            // String.valueOf prints a null exception message as the text "null".
            utils.messager.printMessage( Diagnostic.Kind.ERROR, String.valueOf( ex.getMessage() ) );
        }

        // Reports whether any generator found an annotated element, not whether the XML content
        // differs.
        return changed;
    }

    /**
     * Process a specific Annotation
     *
     * @return true if any element carried the annotation
     */
    private boolean process( final JavacUtils utils,
                             final Generator a )
    {
        Set<? extends Element> elements = utils.env.getElementsAnnotatedWith( a.getAnnotationClass() );
        for ( Element e: elements ) {
            a.processAnnotation( this, utils, e );
        }
        // An annotation with no elements this round contributes false.
        return !elements.isEmpty();
    }

    private void readBeans( final JavacUtils utils )
            throws IOException
    {
        // Both maps start empty every round. Only beanIds is refilled from the file, because the
        // file holds no element keys to rebuild beans from.
        beans = new HashMap<Element, Bean>();
        beanIds = new HashMap<String, Bean>();

        // Now build our deployment descriptor for the bean registration
        FileObject f = processingEnv.getFiler().getResource( StandardLocation.CLASS_OUTPUT, "", "META-INF/services/uk.org.synotra.kernel.Kernel.xml" );
        File xmlFile = new File( f.toUri() );
        // On the first build the file does not exist yet, and the round starts with no beans.
        if ( !xmlFile.exists() ) {
            return;
        }

        Reader reader = new FileReader( xmlFile );
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance( Beans.class ).createUnmarshaller();

            Beans v = Beans.class.cast( unmarshaller.unmarshal( reader ) );
            if ( v != null ) {
                for ( Object o: v.getChildren() ) {
                    // Only bean children are kept; any other top-level elements are dropped and
                    // are not written back by writeBeans.
                    if ( o instanceof Bean ) {
                        Bean b = Bean.class.cast( o );
                        // Reloaded beans are keyed by id when present, else by name, while
                        // generators key by name. A reloaded bean whose id differs from a
                        // generated bean's name is therefore kept alongside it rather than
                        // replaced.
                        final String id = b.getId() == null ? b.getName() : b.getId();

                        beanIds.put( id, b );

                        utils.messager.printMessage( Diagnostic.Kind.NOTE, "Found bean " + id );
                    }
                }
            }

        }
        catch ( Exception ex ) {
            // An unreadable file is downgraded to a warning, and the round goes on; writeBeans
            // later rewrites the file from whatever beanIds holds.
            utils.messager.printMessage( Diagnostic.Kind.WARNING, "Unable to read existing deployment due to " + ex.getClass().getName() + ". Will create a new one" );
        }
        finally {
            // The reader is closed whether or not parsing succeeded.
            reader.close();
        }

    }

    private void writeBeans( final JavacUtils utils )
            throws IOException, JAXBException
    {
        // Setup the microKernel Beans
        Beans v = new Beans();
        // Writes beans reloaded from the file as well as those generated this round, so beans from
        // earlier rounds persist. HashMap values have no defined order, so the order of beans in
        // the output is not fixed.
        v.getChildren().addAll( beanIds.values() );

        // Written to the file itself: the Filer creates a resource only once, and every round rewrites it
        File xmlFile = new File( processingEnv.getFiler().getResource( StandardLocation.CLASS_OUTPUT, "", "META-INF/services/uk.org.synotra.kernel.Kernel.xml" ).toUri() );
        // Creates META-INF/services under the class output when it is absent, so the writer can
        // open the file.
        xmlFile.getParentFile().mkdirs();
        Writer w = Files.newBufferedWriter( xmlFile.toPath(), StandardCharsets.UTF_8 );
        try {
            Marshaller m = JAXBContext.newInstance( v.getClass() ).createMarshaller();
            m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
            // Pairs the Spring beans namespace with its XSD in the root element's schemaLocation.
            m.setProperty( Marshaller.JAXB_SCHEMA_LOCATION, "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd" );
            m.marshal( v, w );
        }
        finally {
            // Closing the writer flushes the buffered UTF-8 output even when marshalling throws.
            w.close();
        }
    }

}
