/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.reflect;

/**
 * Something that can be invoked.
 */
public interface Invoke
{

    Object invoke( Object... args )
            throws Exception;

}
