/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.annotation;

import com.sun.tools.javac.code.Attribute;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;

/**
 * Reads the attributes of an annotation as they are written in the source: an attribute that is not written is
 * absent, so these return null for it, whatever its default.
 */
public final class AnnotationProcessorUtils
{

    private AnnotationProcessorUtils()
    {
    }

    public static Attribute getAttribute( final Element element, final Class<? extends Annotation> annotation,
                                          final String name )
    {
        for( AnnotationMirror mirror : element.getAnnotationMirrors() ) {
            if( mirror.getAnnotationType().toString().equals( annotation.getCanonicalName() ) ) {
                for( Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> e
                        : mirror.getElementValues().entrySet() ) {
                    if( e.getKey().getSimpleName().contentEquals( name ) ) {
                        return (Attribute) e.getValue();
                    }
                }
            }
        }
        return null;
    }

    public static String getAttributeString( final Element element, final Class<? extends Annotation> annotation,
                                             final String name )
    {
        Attribute attribute = getAttribute( element, annotation, name );
        return attribute == null ? null : String.valueOf( attribute.getValue() );
    }

    /**
     * A single value written without braces gives an array of one.
     */
    public static String[] getAttributeStringArray( final Element element,
                                                    final Class<? extends Annotation> annotation,
                                                    final String name )
    {
        Attribute attribute = getAttribute( element, annotation, name );
        if( attribute == null ) {
            return null;
        }
        if( !(attribute.getValue() instanceof List) ) {
            return new String[]{ String.valueOf( attribute.getValue() ) };
        }
        List<?> values = (List<?>) attribute.getValue();
        String[] strings = new String[values.size()];
        for( int i = 0; i < strings.length; i++ ) {
            strings[i] = String.valueOf( ((AnnotationValue) values.get( i )).getValue() );
        }
        return strings;
    }

}
