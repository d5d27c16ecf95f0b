package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * The session caches whose entries grow out of date: each one is the session cache of
 * {@link CacheManager} for a registree class, and its entries expire after the time set with
 * {@link Cache#withTimeout(long)}. A cache ends with its session.
 */
public final class OutdatingCache {

    /**
     * Created eagerly and holding no state of its own.
     */
    private static final OutdatingCache INSTANCE = new OutdatingCache();

    private OutdatingCache() {
    }

    @NotNull
    public static OutdatingCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cache of the registree in the given session, created on first use.
     *
     * @param registree the class the cache belongs to
     * @param session the session that holds the cache
     * @param keyClass the key type
     * @param valueClass the value type
     * @return the session cache
     */
    @NotNull
    public <R, K, V> Cache<K, V> getCacheFor(@NotNull Class<R> registree, @NotNull SecSignSession session,
            @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        // Delegates entirely to CacheManager, so creation, timeout and the end of the entries are
        // decided there, not here.
        return CacheManager.getInstance().sessionCacheFor(registree, session, keyClass, valueClass);
    }
}
