/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.test;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * The JUnit 4 runner that the product's runners build on.
 */
public class SynotraClassRunner<T>
        extends BlockJUnit4ClassRunner
{

    public SynotraClassRunner( final Class<T> clazz )
            throws InitializationError
    {
        super( clazz );
    }

}
