package uk.org.synotra.kernel.module;

/**
 * Resolves resources by name.
 */
public interface ResourceResolver
{

    <T> T getResource( String name );
}
