/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.collections.comparators;

import java.util.Comparator;

/**
 * Comparators of strings.
 */
public final class StringComparators
{

    private StringComparators()
    {
    }

    public static Comparator<String> getCaseInsensitiveComparator()
    {
        return String.CASE_INSENSITIVE_ORDER;
    }

}
