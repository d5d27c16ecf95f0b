package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * A cache implementation based on a {@link LinkedHashMap}.
 *
 * This cache stores a limited number of elements and removes old entries after the limit is reached.
 *
 * This implementation is NOT thread-safe.
 *
 * @param <K> Type of the keys stored in the cache.
 * @param <V> Type of the values stored in the cache.
 */
@SuppressWarnings("java:S119")
public class LruCache<K, V> extends LinkedHashMap<K, V> {
    private final int capacity;

    public LruCache(int capacity) {
        // The third argument turns on access order, so get() moves an entry to the end and the
        // eldest entry is the least recently used.
        super(capacity + 1, 1.1f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This is checked after each insert, so one entry is evicted once size reaches capacity +
        // 1, and at most capacity entries remain.
        return size() > capacity;
    }
}
