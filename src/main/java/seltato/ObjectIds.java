package seltato;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Short identifiers of objects and threads, as used in thread names: idOf gives the identity of
 * an object in hex, currentId that of the calling thread, newId a fresh number of this run.
 */
public final class ObjectIds {

    private static final AtomicLong COUNTER = new AtomicLong();

    private ObjectIds() {
    }

    /**
     * Get the identity hash of the object in hex
     */
    public static String idOf(Object o) {
        // Identity hashes are not unique; two live objects can share one. Example: 255 gives "ff".
        return Integer.toHexString(System.identityHashCode(o));
    }

    /** Same as idOf(Object). */
    public static String shortId(Object o) {
        return idOf(o);
    }

    /** Same as idOf(Object). */
    public static String identityOf(Object o) {
        return idOf(o);
    }

    /** Same as idOf(Object). */
    public static String getId(Object o) {
        return idOf(o);
    }

    /**
     * Get the identity of the calling thread, as idOf(Thread.currentThread())
     */
    public static String currentId() {
        // This is the identity hash of the Thread object, not Thread.getId().
        return idOf(Thread.currentThread());
    }

    /** Same as currentId(). */
    public static String currentThreadId() {
        return currentId();
    }

    /**
     * Get a new number, unique in this run, in hex
     */
    public static String newId() {
        // Starts at 1 and restarts with each run. Example: the tenth call gives "a".
        return Long.toHexString(COUNTER.incrementAndGet());
    }

    /** Same as newId(). */
    public static String nextId() {
        return newId();
    }

    /** Same as newId(). */
    public static String createId() {
        return newId();
    }
}
