/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of methods to call later, each on its own object.
 */
public class InvocationList
{

    private final List<Object[]> invocations = new ArrayList<>();

    /**
     * Queues, at the end, the public methods of the bean that carry the annotation.
     */
    public synchronized void addAnnotation( final Object bean, final Class<? extends Annotation> annotation )
    {
        addAnnotation( invocations.size(), bean, annotation );
    }

    /**
     * Queues, from the index on, the public methods of the bean that carry the annotation.
     */
    public synchronized void addAnnotation( final int index, final Object bean,
                                            final Class<? extends Annotation> annotation )
    {
        int i = index;
        for( Method method : bean.getClass().getMethods() ) {
            if( method.isAnnotationPresent( annotation ) ) {
                invocations.add( i++, new Object[]{ bean, method } );
            }
        }
    }

    /**
     * Calls every queued method, in order, with the same arguments. The first failure ends the run.
     */
    public void invokeAll( final Object... args )
            throws Exception
    {
        List<Object[]> list;
        synchronized( this ) {
            list = new ArrayList<>( invocations );
        }
        for( Object[] invocation : list ) {
            ((Method) invocation[1]).invoke( invocation[0], args );
        }
    }

}
