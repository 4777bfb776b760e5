/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.collections.comparators;

import java.util.Comparator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

/**
 * Comparators of JMX names and MBean features.
 */
public final class JMXComparators
{

    private JMXComparators()
    {
    }

    /**
     * By the key property list, as {@link ObjectName#getKeyPropertyListString()} gives it.
     */
    public static Comparator<ObjectName> getObjectNameKeyComparator()
    {
        return Comparator.comparing( ObjectName::getKeyPropertyListString );
    }

    public static Comparator<MBeanAttributeInfo> getMBeanAttributeInfoComparator()
    {
        return Comparator.comparing( MBeanAttributeInfo::getName );
    }

    public static Comparator<MBeanOperationInfo> getMBeanOperationInfoComparator()
    {
        return Comparator.comparing( MBeanOperationInfo::getName );
    }

}
