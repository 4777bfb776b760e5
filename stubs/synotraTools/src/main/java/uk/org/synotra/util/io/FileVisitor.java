/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.IOException;

/**
 * Does something to each file it is given.
 */
public interface FileVisitor<T>
{

    void visit( T file )
            throws IOException;

}
