/*
 * Rebuilds the microkernel's Spring-style bean descriptor in the class output from annotated
 * source, once in each compilation round. process first reloads the beans already in that file
 * into beanIds. It then runs every Generator constant in declaration order. BEAN through
 * WEBAPPLICATION create beans and record each one by element in beans and by name in beanIds.
 * DESTROY through VALUE find those beans through getBean and add lifecycle methods, factories,
 * constructor arguments or properties, so the bean-creating constants must stay ahead of them.
 * Finally all of beanIds is marshalled back to the same file, and writeServices is called for the
 * registered services.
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
import javax.tools.StandardLocation;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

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
import uk.org.synotra.kernel.annotations.ServiceBean;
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
 * A processor that runs against the META-INF/services/uk.org.synotra.kernel.Kernel.xml manipulating it according to the annotations found in the source.
 * 
 */
@SupportedAnnotationTypes(
{
  "uk.org.synotra.kernel.annotations.Bean",
  "uk.org.synotra.kernel.annotations.BeanFactory",
  "uk.org.synotra.kernel.annotations.Consumes",
  "uk.org.synotra.kernel.annotations.Destroy",
  "uk.org.synotra.kernel.annotations.FactoryMethod",
  "uk.org.synotra.kernel.annotations.Init",
  "uk.org.synotra.kernel.annotations.LocalBinding",
  "uk.org.synotra.kernel.annotations.ObjectName",
  "uk.org.synotra.kernel.annotations.PostInit",
  "uk.org.synotra.kernel.annotations.PreShutdown",
  "uk.org.synotra.kernel.annotations.Reference",
  "uk.org.synotra.kernel.annotations.ServiceBean",
  "uk.org.synotra.kernel.annotations.Value",
  "uk.org.synotra.kernel.annotations.management.ManagementAction",
  "uk.org.synotra.kernel.annotations.management.ManagementPlugin",
  "uk.org.synotra.kernel.annotations.web.WebAction",
  "uk.org.synotra.kernel.annotations.web.WebApplication"
})
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class KernelProcessor
        extends AbstractServiceProcessor
{

    /**
     * Enum which holds the list of annotation generators
     */
    private static enum Generator
    {

        BEAN(uk.org.synotra.kernel.annotations.Bean.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = new Bean();
                bean.setName( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "name" ) );
                // getAttributeDefaultableBoolean returns null when lazyInit is absent, and that
                // null is passed to the bean as is.
                bean.setLazyInit( getAttributeDefaultableBoolean( e, "lazyInit" ) );
                String autowire = AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "autowire" );
                // An empty or missing autowire string leaves the bean's autowire mode untouched.
                if( StringUtils.isStringNotEmpty( autowire ) )
                {
                    bean.setAutowire( autowire );
                }
                DefaultableBoolean autowireCandidate = getAttributeDefaultableBoolean( e, "autowireCandidate" );
                // Only an explicit TRUE or FALSE is written. DEFAULT, or no attribute, leaves it unset.
                if( autowireCandidate != null && autowireCandidate != DefaultableBoolean.DEFAULT )
                {
                    bean.setAutowireCandidate( autowireCandidate == DefaultableBoolean.TRUE );
                }

                // The element key lets later generators such as INIT and VALUE find this bean
                // through getBean; the name key replaces any bean stored under the same key from
                // the existing descriptor, so a recompiled class overwrites its old entry instead
                // of adding a second one.
                kernelProcessor.beans.put( e, bean );
                kernelProcessor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel Bean " + bean.getName() );

                // te equals e only when the annotated element is itself a type; otherwise te is
                // the type that declares the annotated method.
                TypeElement te = JavacUtils.findEnclosingTypeElement( e );
                if( te.equals( e ) )
                {
                    // Type annotated with @Bean
                    bean.setClazz( utils.elements.getBinaryName( te ).toString() );
                }
                else if( e instanceof Symbol.MethodSymbol )
                {
                    // Method annotated with @Bean
                    Symbol.MethodSymbol ms = Symbol.MethodSymbol.class.cast( e );
                    // The annotated method's simple name, without its parameter list, becomes the
                    // factory method.
                    bean.setFactoryMethod( ms.getSimpleName().toString() );
                    // A static factory method is called on the type that declares it, named by its
                    // binary name, for example a.Outer.Inner becomes a.Outer$Inner. An instance
                    // method instead needs the enclosing type's bean name as factory bean.
                    if( ms.isStatic() )
                    {
                        bean.setClazz( utils.elements.getBinaryName( te ).toString() );
                    }
                    else
                    {
                        // The parent class must be annotated with the ID of the
                        // parent bean
                        String name = AnnotationProcessorUtils.getAttributeString( te, getAnnotationClass(), "name" );

                        // With no name on the enclosing type's @Bean there is no factory bean to
                        // refer to, so an error is raised on the method and a note points at the
                        // type.
                        if( StringUtils.isStringEmpty( name ) )
                        {
                            utils.messager.printMessage( Diagnostic.Kind.ERROR, "Parent bean has no name", e );
                            utils.messager.printMessage( Diagnostic.Kind.NOTE, "Parent bean definition is here", te );
                        }
                        else
                        {
                            bean.setFactoryBean( name );
                        }
                    }
                }
                else
                {
                    // Elements that are neither the type itself nor a method symbol, such as
                    // fields, end up here.
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Only type or methods can be annotated", e );
                }
            }

        },
        /**
         * {@link ServiceBean} annotations create a non lazy bean for the annotated type
         */
        SERVICEBEAN(ServiceBean.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = new Bean();
                bean.setName( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "name" ) );
                // Service beans are always eager, whatever else the annotation carries.
                bean.setLazyInit( DefaultableBoolean.FALSE );

                kernelProcessor.beans.put( e, bean );
                kernelProcessor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel ManagementAction " + bean.getName() );

                TypeElement te = JavacUtils.findEnclosingTypeElement( e );
                // Uses the binary name, as BEAN does for annotated types.
                bean.setClazz( utils.elements.getBinaryName( te ).toString() );
            }

        },
        /**
         * {@link ManagementAction} annotations create a lazy bean for the annotated type, listed under the
         * annotation's service name.
         */
        MANAGEMENTACTION(ManagementAction.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                createManagementBean( kernelProcessor, utils, e );
            }

        },
        /**
         * {@link ManagementPlugin} annotations create a lazy bean for the annotated type, listed under the
         * annotation's service name.
         */
        MANAGEMENTPLUGIN(ManagementPlugin.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                createManagementBean( kernelProcessor, utils, e );
            }

        },
        /**
         * {@link WebAction} annotations create a bean for the annotated type.
         */
        WEBACTION(WebAction.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = new Bean();
                bean.setName( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "name" ) );

                // lazyInit TRUE gives DEFAULT, while FALSE, DEFAULT or no attribute (null) all
                // give FALSE, so a web action is eager unless it asks for laziness.
                if( getAttributeDefaultableBoolean( e, "lazyInit" ) == DefaultableBoolean.TRUE )
                {
                    // Leave lazy-init to the container default
                    bean.setLazyInit( DefaultableBoolean.DEFAULT );
                }
                else
                {
                    // Otherwise force eager initialisation
                    bean.setLazyInit( DefaultableBoolean.FALSE );
                }

                // Recorded like the other beans, so @Init, @Destroy, @Reference and @Value on its
                // members can find it.
                kernelProcessor.beans.put( e, bean );
                kernelProcessor.beanIds.put( bean.getName(), bean );

                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebAction " + bean.getName() );
                // The class is the qualified name of the type that encloses the annotated element.
                bean.setClazz( JavacUtils.findEnclosingTypeElement( e ).getQualifiedName().toString() );
            }

        },
        /**
         * {@link WebApplication} annotations create the application bean, with its actions, and the bean of
         * each web context that serves it.
         */
        WEBAPPLICATION(WebApplication.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                // The application name also prefixes its web context beans; for example, the name
                // shop gives shop_http and shop_https.
                final String beanName = AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "name" );
                utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebApplication " + beanName );

                Bean bean = new Bean();
                bean.setName( beanName );

                kernelProcessor.beans.put( e, bean );
                kernelProcessor.beanIds.put( bean.getName(), bean );

                // Now add the actions property
                PropertyType pt = new PropertyType();
                Property property = new Property( pt );
                pt.setName( "actions" );
                // Each string in actions becomes a ref to the bean of that name, so
                // {"list","edit"} gives two refs; with no actions attribute the property's
                // children are set to null.
                pt.setChildren( getAttributeReferenceList( e, "actions" ) );
                bean.getChildren().add( property );

                bean.setClazz( JavacUtils.findEnclosingTypeElement( e ).getQualifiedName().toString() );

                // http is on unless it is explicitly FALSE, so absent (null), DEFAULT or TRUE all
                // create the plain context, while https needs an explicit TRUE; by default only
                // the _http context exists.
                if( getAttributeDefaultableBoolean( e, "http" ) != DefaultableBoolean.FALSE )
                {
                    createWebContext( kernelProcessor, utils, e, beanName + "_http", false, bean );
                }
                if( getAttributeDefaultableBoolean( e, "https" ) == DefaultableBoolean.TRUE )
                {
                    createWebContext( kernelProcessor, utils, e, beanName + "_https", true, bean );
                }
            }

        },
        DESTROY(Destroy.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean == null )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Destroy here as the parent class is not annotated by @Bean", e );
                }
                else if( StringUtils.isStringNotEmpty( bean.getDestroyMethod() ) )
                {
                    // A second @Destroy on the same bean is reported as an error, and the method
                    // already recorded is kept.
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getDestroyMethod() + " annotated with @Destroy", e );
                }
                else
                {
                    bean.setDestroyMethod( e.getSimpleName().toString() );
                }
            }

        },
        BEAN_FACTORY(BeanFactory.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean == null )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @FactoryMethod here as the parent class is not annotated by @Bean", e );
                }
                else if( StringUtils.isStringNotEmpty( bean.getFactoryMethod() ) )
                {
                    // Reached when a factory method is already set, for example by @Bean on a
                    // method; because BEAN_FACTORY runs before FACTORY_METHOD, a bean that carries
                    // both gets its error on the @FactoryMethod instead.
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getFactoryMethod() + " as a factory method", e );
                }
                else
                {
                    // The class is cleared because the instance now comes from the factory bean
                    // rather than from constructing a class.
                    bean.setClazz( null );
                    bean.setFactoryBean( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "factory" ) );
                    bean.setFactoryMethod( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "method" ) );
                }
            }

        },
        FACTORY_METHOD(FactoryMethod.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean == null )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @FactoryMethod here as the parent class is not annotated by @Bean", e );
                }
                else if( StringUtils.isStringNotEmpty( bean.getFactoryMethod() ) )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getFactoryMethod() + " as a factory method", e );
                }
                else
                {
                    bean.setFactoryMethod( e.getSimpleName().toString() );
                }
            }

        },
        INIT(Init.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean == null )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Init here as the parent class is not annotated by @Bean", e );
                }
                else if( StringUtils.isStringNotEmpty( bean.getInitMethod() ) )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "The bean " + bean.getName() + " already has " + bean.getInitMethod() + " annotated with @Init", e );
                }
                else
                {
                    bean.setInitMethod( e.getSimpleName().toString() );
                }
            }

        },
        REFERENCE(Reference.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean != null )
                {
                    if( e instanceof Symbol.VarSymbol )
                    {
                        ConstructorArg arg = createConstructorArg( e );
                        arg.setRefShortcut( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "value" ) );
                        bean.getChildren().add( arg );
                    }
                    else if( e instanceof Symbol.MethodSymbol )
                    {
                        PropertyType pt = new PropertyType();
                        Property arg = new Property( pt );
                        // The property name comes from StringUtils.beanAccessor applied to the
                        // method's simple name, and the value attribute names the referenced bean.
                        pt.setName( StringUtils.beanAccessor( e.getSimpleName().toString() ) );
                        pt.setRefShortcut( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "value" ) );
                        bean.getChildren().add( arg );
                    }
                }
            }

        },
        VALUE(Value.class)
        {
            @Override
            public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
            {
                Bean bean = getBean( kernelProcessor, e );
                if( bean == null )
                {
                    utils.messager.printMessage( Diagnostic.Kind.ERROR, "Cannot use @Value here as the parent class is not annotated by @Bean", e );
                }
                else
                {
                    if( e instanceof Symbol.VarSymbol )
                    {
                        ConstructorArg arg = createConstructorArg( e );
                        // The annotation's value attribute is written as the literal value
                        // shortcut.
                        arg.setValueShortcut( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "value" ) );
                        bean.getChildren().add( arg );
                    }
                    else if( e instanceof Symbol.MethodSymbol )
                    {
                        PropertyType arg = new PropertyType();
                        arg.setName( StringUtils.beanAccessor( e.getSimpleName().toString() ) );
                        arg.setValueShortcut( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "value" ) );
                        bean.getChildren().add( new Property( arg ) );
                    }
                }
            }

        };

        /**
         * The annotation whose elements this constant processes; process uses it to fetch the
         * round's annotated elements.
         */
        private final Class<? extends Annotation> annotationClass;

        private Generator( Class<? extends Annotation> annotationClass )
        {
            this.annotationClass = annotationClass;
        }

        /**
         * The annotation this processor looks for
         */
        public final Class<? extends Annotation> getAnnotationClass()
        {
            return annotationClass;
        }

        /**
         * Overridable method to actually implement required functionality
         * 
         * @param kernelProcessor the KernelProcessor instance
         * @param utils the javacUtils
         * @param e element annotated
         */
        public void processAnnotation( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
        {
        }

        // The bean of the element itself, else that of the method declaring it (a @Bean method's
        // parameters), else that of the enclosing type.
        protected final Bean getBean( KernelProcessor kernelProcessor, Element e )
        {
            // For example, a @Bean type or method is found directly; a method in a @Bean type is
            // found on the second lookup through its enclosing type; a parameter of a @Bean method
            // is found through that method; a parameter of a constructor in a @Bean type is found
            // only on the third lookup.
            Bean bean = kernelProcessor.beans.get( e );
            if( bean == null )
            {
                bean = kernelProcessor.beans.get( e.getEnclosingElement() );
            }
            if( bean == null )
            {
                bean = kernelProcessor.beans.get( JavacUtils.findEnclosingTypeElement( e ) );
            }
            // Null when none of the three elements produced a bean in this round; beans read from
            // the existing descriptor are never found here, because they have no element key.
            return bean;
        }

        /**
         * Creates the constructor argument of a parameter, indexed by the parameter's position so that
         * arguments keep their order whatever their annotations.
         */
        protected final ConstructorArg createConstructorArg( Element e )
        {
            ConstructorArg arg = new ConstructorArg();
            // Zero-based: for parameters (a, b, c), annotating c gives index 2.
            arg.setIndex( ((Symbol.MethodSymbol) e.getEnclosingElement()).getParameters().indexOf( e ) );
            return arg;
        }

        /**
         * Get an attribute as a boolean
         * 
         * @param element the Element from which the attribute is to be obtained
         * @param attribute the attribute
         * @return the DefaultableBoolean value, or null if the attribute is absent
         */
        protected final DefaultableBoolean getAttributeDefaultableBoolean( Element element, String attribute )
        {
            Attribute attr = AnnotationProcessorUtils.getAttribute( element,
                                                                    getAnnotationClass(),
                                                                    attribute );
            // The attribute's value is turned into text and mapped by
            // DefaultableBoolean.fromValue; absence yields null, which callers treat on its own,
            // as WEBAPPLICATION does when it counts null as http enabled.
            return attr == null
                   ? null
                   : DefaultableBoolean.fromValue( attr.getValue().toString() );
        }

        /**
         * Convenience method that gets an attribute as a list of values
         * 
         * @param element the Element from which the attribute is to be obtained
         * @param attribute the attribute
         * @return the list, or null if the attribute is absent
         */
        protected final List getAttributeStringList( Element element, String attribute )
        {
            String[] ary = AnnotationProcessorUtils.getAttributeStringArray( element, getAnnotationClass(), attribute );
            if( ary == null )
            {
                return null;
            }
            else
            {
                ListOrSetType type = new ListOrSetType();
                List list = new List( type );
                for( String s: ary )
                {
                    org.springframework.schema.beans.Value val = new org.springframework.schema.beans.Value();
                    val.setType( s );
                    type.getBeanOrRefOrIdref().add( val );
                }
                return list;
            }
        }

        /**
         * Convenience method that gets an attribute as a list of bean references
         * 
         * @param element the Element from which the attribute is to be obtained
         * @param attribute the attribute
         * @return the list, or null if the attribute is absent
         */
        protected final List getAttributeReferenceList( Element element, String attribute )
        {
            // Null when the annotation has no such array attribute, in which case no list is
            // built.
            String[] ary = AnnotationProcessorUtils.getAttributeStringArray( element, getAnnotationClass(), attribute );
            if( ary == null )
            {
                return null;
            }
            else
            {
                ListOrSetType type = new ListOrSetType();
                List list = new List( type );
                for( String s: ary )
                {
                    // Each name becomes a Ref to the bean of that name, in array order.
                    Ref ref = new Ref();
                    ref.setBean( s );
                    type.getBeanOrRefOrIdref().add( ref );
                }
                return list;
            }
        }

        /**
         * Creates the lazy bean of a management annotation. The bean is published as a service under the
         * annotation's class name, with the bean name as the entry.
         */
        protected final void createManagementBean( KernelProcessor kernelProcessor, JavacUtils utils, Element e )
        {
            Bean bean = new Bean();
            bean.setName( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "name" ) );
            // Always create these
            bean.setLazyInit( DefaultableBoolean.TRUE );

            kernelProcessor.beans.put( e, bean );
            kernelProcessor.beanIds.put( bean.getName(), bean );

            // The note names the annotation, such as ManagementPlugin, because both management
            // constants share this method.
            utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel " + getAnnotationClass().getSimpleName() + " " + bean.getName() );
            bean.setClazz( JavacUtils.findEnclosingTypeElement( e ).getQualifiedName().toString() );

            // Registered under the annotation's fully qualified class name, such as
            // uk.org.synotra.kernel.annotations.management.ManagementAction, with this bean's name
            // as the entry; process calls writeServices after all generators have run.
            kernelProcessor.registerService( utils, getAnnotationClass().getName(), bean.getName() );
        }

        /**
         * Create a web context bean that serves the given service bean
         */
        protected final void createWebContext( KernelProcessor kernelProcessor,
                                               JavacUtils utils,
                                               Element e,
                                               String ctxBeanName,
                                               boolean secure,
                                               Bean serviceBean )
        {
            // The context bean goes only into beanIds, not beans, so no element annotation can
            // attach to it, though it is still written out.
            Bean bean = new Bean();
            bean.setName( ctxBeanName );
            utils.messager.printMessage( Diagnostic.Kind.NOTE, "Generating microKernel WebContext " + bean.getName() );
            kernelProcessor.beanIds.put( bean.getName(), bean );

            String webserver = AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "webserver" );
            // An empty or missing webserver attribute falls back to a bean named httpServer.
            if( StringUtils.isStringEmpty( webserver ) )
            {
                webserver = "httpServer";
            }
            bean.setFactoryBean( webserver );
            // For example, with no webserver attribute and secure true, the factory bean is
            // httpServer and the factory method is createHttpsContext.
            bean.setFactoryMethod( secure ? "createHttpsContext" : "createHttpContext" );
            ConstructorArg arg = new ConstructorArg();
            // Two unindexed constructor arguments are added in this order: the contextPath
            // attribute as a literal value, then a reference to the application bean being served.
            arg.setValueShortcut( AnnotationProcessorUtils.getAttributeString( e, getAnnotationClass(), "contextPath" ) );
            bean.getChildren().add( arg );
            arg = new ConstructorArg();
            arg.setRefShortcut( serviceBean.getName() );
            bean.getChildren().add( arg );
        }

    }

    // The bean created for each annotated element in the current round; readBeans empties it, and
    // getBean reads it.
    private Map<Element, Bean> beans;

    // Every bean that will be written, keyed by id or name: beans read from the existing
    // descriptor plus those created this round, web context beans included; a later put with the
    // same key replaces the earlier bean.
    private Map<String, Bean> beanIds;

    // Returns null because this class handles its many annotations through the Generator constants
    // and its own process method, not through a single annotation class.
    @Override
    protected Class<? extends Annotation> getAnnotationClass()
    {
        return null;
    }

    // Left empty because each element is handled by its Generator's processAnnotation.
    @Override
    protected void processAnnotation( JavacUtils utils, Element e )
    {

    }

    // Service names are used exactly as given.
    @Override
    protected String getServiceName( String name )
    {
        return name;
    }

    @Override
    public boolean process( Set<? extends TypeElement> annotations, RoundEnvironment env )
    {
        JavacUtils utils = new JavacUtils( processingEnv, env );

        // In the last round nothing is read, generated or written.
        if( env.processingOver() )
        {
            return false;
        }

        try
        {
            // Reloads the descriptor written by the previous round, so beans from earlier rounds
            // survive even though the element map starts empty each time.
            readBeans( utils );
        }
        catch( Exception ex )
        {
            // Only failures outside the parse reach here, such as a descriptor that exists but
            // cannot be opened; the round then stops without generating or writing anything.
            ex.printStackTrace();
            utils.messager.printMessage( Diagnostic.Kind.ERROR, ex.getMessage() );
            return false;
        }

        boolean claimed = false;

        for( Generator g: Generator.values() )
        {
            // The non-short-circuit |= makes every generator run even after one has claimed; the
            // round claims its annotations when any generator found at least one element.
            claimed |= process( utils, g );
        }

        try
        {
            // Beans are written before services; a failure in either is reported as an error but
            // does not change the returned claim.
            writeBeans( utils );
            writeServices( utils );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Concatenating with an empty string turns a null message into the text null, so null
            // is never passed to the messager.
            utils.messager.printMessage( Diagnostic.Kind.ERROR, "" + ex.getMessage() );
        }

        return claimed;
    }

    private boolean process( JavacUtils utils, Generator g )
    {
        // The elements of the current round that carry this generator's annotation.
        Set<? extends Element> annoElements = utils.env.getElementsAnnotatedWith( g.getAnnotationClass() );

        for( Element e: annoElements )
        {
            g.processAnnotation( this, utils, e );
        }

        // True when at least one element was found, even if processing it only reported errors.
        return !annoElements.isEmpty();
    }

    private void readBeans( final JavacUtils utils )
            throws IOException
    {
        // Fresh maps each round: element keys from earlier rounds are dropped, while their beans
        // come back through the file read below.
        beans = new HashMap<Element, Bean>();
        beanIds = new HashMap<String, Bean>();

        // The existing deployment descriptor, if any
        File f = getResourceFile( StandardLocation.CLASS_OUTPUT, "META-INF/services/uk.org.synotra.kernel.Kernel.xml" );

        // When there is no descriptor yet, as in a first build, the maps stay empty.
        if( !f.exists() )
        {
            return;
        }

        Reader r = new FileReader( f );
        try
        {
            // Use JAXB to read in the existing deployment
            JAXBContext ctx = JAXBContext.newInstance( Beans.class );
            Unmarshaller unmarshaller = ctx.createUnmarshaller();
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so the reader neither processes
            // a DTD nor resolves external entities in the descriptor.
            xif.setProperty( XMLInputFactory.SUPPORT_DTD, false );
            xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
            XMLStreamReader xsr = xif.createXMLStreamReader( r );
            Beans obj = Beans.class.cast( unmarshaller.unmarshal( xsr ) );

            if( obj != null )
            {
                // Only Bean children are loaded into beanIds, and writeBeans writes nothing else,
                // so other top-level entries of the old file do not reach the new one.
                for( Object o: obj.getChildren() )
                {
                    if( o instanceof Bean )
                    {
                        Bean b = Bean.class.cast( o );
                        // The key is the id when present, else the name, so a bean with id x and
                        // name y is later replaced only by a new bean named x.
                        String id = b.getId() == null
                                    ? b.getName()
                                    : b.getId();
                        // TODO this won't handle aliases
                        beanIds.put( id, b );
                        utils.messager.printMessage( Diagnostic.Kind.NOTE, "Found bean " + id );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // An unparsable descriptor is only a warning; the round goes on, and writeBeans later
            // overwrites the file with the beans gathered in memory.
            utils.messager.printMessage( Diagnostic.Kind.WARNING, "Unable to read existing deployment due to " + ex.getClass().getName() + ". Will create a new one" );
        }
        finally
        {
            r.close();
        }
    }

    private void writeBeans( final JavacUtils utils )
            throws IOException, JAXBException
    {
        // beanIds is a HashMap, so beans appear in the file in hash order, not in declaration or
        // read order.
        Beans obj = new Beans();
        obj.getChildren().addAll( beanIds.values() );

        // write xml, to the file itself: the Filer creates a resource only once, and every round rewrites it
        File f = getResourceFile( StandardLocation.CLASS_OUTPUT, "META-INF/services/uk.org.synotra.kernel.Kernel.xml" );
        // Creates META-INF/services under the class output if it does not exist yet.
        f.getParentFile().mkdirs();
        // Opened as UTF-8 with the default options, which truncate any existing descriptor before
        // the new content is written.
        Writer w = Files.newBufferedWriter( f.toPath(), StandardCharsets.UTF_8 );
        try
        {
            // The context is built from Beans, the descriptor's root type.
            JAXBContext ctx = JAXBContext.newInstance( obj.getClass() );
            Marshaller marshaller = ctx.createMarshaller();
            marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
            // Points the output at the Spring beans schema through a namespace and location pair.
            marshaller.setProperty( Marshaller.JAXB_SCHEMA_LOCATION, "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd" );
            marshaller.marshal( obj, w );
        }
        finally
        {
            // The writer is closed even when marshalling fails.
            w.close();
        }
    }
}
