/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.File;

/**
 * A file and the path, relative to where it goes, under which it is to be copied.
 */
public interface ComplexFile
{

    File getSource();

    File getDestination();

}
