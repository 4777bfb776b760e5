/*
 * Stand-in for the maker's tools library (synotraTools): written from its callers in the microkernel.
 */
package uk.org.synotra.util.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import uk.org.synotra.logging.LogSupport;

/**
 * Base class holding a read/write lock for its subclass, and its log.
 */
public abstract class ConcurrencySupport
        extends LogSupport
{

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    protected final Lock readLock()
    {
        return lock.readLock();
    }

    protected final Lock writeLock()
    {
        return lock.writeLock();
    }

}
