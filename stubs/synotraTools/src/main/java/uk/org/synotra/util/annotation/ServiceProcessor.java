/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.annotation;

import java.lang.annotation.Annotation;

import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;

import uk.org.synotra.annotations.Service;
import uk.org.synotra.util.javac.JavacUtils;

/**
 * Lists each class annotated with {@link Service}, by its binary name, in META-INF/services/&lt;its value&gt;.
 */
@SupportedAnnotationTypes("uk.org.synotra.annotations.Service")
public class ServiceProcessor
        extends AbstractServiceProcessor
{

    @Override
    protected Class<? extends Annotation> getAnnotationClass()
    {
        return Service.class;
    }

    @Override
    protected void processAnnotation( final JavacUtils utils, final Element element )
    {
        DeclaredType service = (DeclaredType) AnnotationProcessorUtils.getAttribute( element, Service.class, "value" ).getValue();
        registerService( utils,
                         utils.elements.getBinaryName( (TypeElement) service.asElement() ).toString(),
                         utils.elements.getBinaryName( (TypeElement) element ).toString() );
    }

    @Override
    protected String getServiceName( final String name )
    {
        return name;
    }

}
