package seltato;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract cache key class with parts made up of two objects.
 *
 * Implement this class for creating application specific cache keys.
 * <ul>
 * <li>which are composed of a pair of objects
 * <li>where you can provide default hashing and equals methods
 * </ul>
 */
public abstract class CacheKey {
    
    /** The hash value of this object. */
    protected int hash;

    /**
     * Create a new cache key instance for the two objects.
     *
     * @param o1
     *            the first object
     * @param o2
     *            the second object
     * @param supplier
     *            the supplier creating a new cache key instance
     * @param <T>
     *            the generic type of the cache key object
     * @return the new instance
     */
    protected static <T extends CacheKey> CacheKey getOrCreate(@NotNull Object o1, @NotNull Object o2,
        @NotNull Supplier<T> supplier) {
        // Null parts or a null supplier are rejected before any key is created.
        Objects.requireNonNull(o1, "Cannot create a config service cache key. First object is null.");
        Objects.requireNonNull(o2, "Cannot create a config service cache key. Second object is null.");
        Objects.requireNonNull(supplier, "Cannot create a config service cache key. The cache key object supplier is null.");
        return Objects.requireNonNull(supplier.get(),
            "Cache key object supplier returned a null value.");
    }

    /**
     * Provide an array of any parts of the cache key object that are used in
     * {@link #hashCode()} and {@link #equals(Object)}.
     *
     * @return the key parts to use in {@link #hashCode()} and {@link #equals(Object)}
     */
    protected abstract Object[] keyParts();

    /**
     * The hash code is generated on first use and then cached.
     *
     * @inheritDoc
     */
    @Override
    public int hashCode() {
        // A value of 0 means not yet computed, so a key whose real hash is 0 recomputes it on
        // every call.
        if (hash == 0) {
            hash = Arrays.hashCode(keyParts());
        }
        return hash;
    }

    /** @inheritDoc Compares the hash values and key parts of the two entities. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CacheKey other = (CacheKey) o;
        // The hash values are compared first, then the key parts.
        return other.hashCode() == hashCode() && Arrays.equals(keyParts(), other.keyParts());
    }


}
