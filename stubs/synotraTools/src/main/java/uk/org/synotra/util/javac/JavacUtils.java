/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.javac;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;

/**
 * What an annotation processor needs in one round.
 */
public final class JavacUtils
{

    public final Messager messager;
    public final Elements elements;
    public final RoundEnvironment env;

    public JavacUtils( final ProcessingEnvironment processingEnv, final RoundEnvironment env )
    {
        this.messager = processingEnv.getMessager();
        this.elements = processingEnv.getElementUtils();
        this.env = env;
    }

    /**
     * The type that is, or encloses, the element; null for a package.
     */
    public static TypeElement findEnclosingTypeElement( final Element element )
    {
        Element e = element;
        while( e != null && !(e instanceof TypeElement) ) {
            e = e.getEnclosingElement();
        }
        return (TypeElement) e;
    }

}
