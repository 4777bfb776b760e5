/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.io;

import java.io.File;

/**
 * A {@link ComplexFile}; two are equal when their source and destination are.
 */
public class SimpleComplexFile
        implements ComplexFile
{

    private final File source;
    private final File destination;

    public SimpleComplexFile( final File source, final File destination )
    {
        this.source = source;
        this.destination = destination;
    }

    /**
     * Copied under its own name.
     */
    public SimpleComplexFile( final File source )
    {
        this( source, new File( source.getName() ) );
    }

    @Override
    public File getSource()
    {
        return source;
    }

    @Override
    public File getDestination()
    {
        return destination;
    }

    @Override
    public boolean equals( final Object o )
    {
        return o instanceof SimpleComplexFile && source.equals( ((SimpleComplexFile) o).source )
                && destination.equals( ((SimpleComplexFile) o).destination );
    }

    @Override
    public int hashCode()
    {
        return source.hashCode() * 31 + destination.hashCode();
    }

    @Override
    public String toString()
    {
        return source + " as " + destination;
    }

}
