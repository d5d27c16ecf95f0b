package seltato;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Cache bucket that specifies the mapping from a cache class key to the
 * instance of the cache for the specific (KEY,VALUE) pair. The key is
 * built from the names of the key and value classes.
 * The mappings from the specified key and value classes are unique; there
 * are no multiple instances of equal caches.
 *
 */
class CacheBucket {

    /**
     * Holds at most one cache per key and value pair name.
     */
    protected Map<String, Cache<?, ?>> caches = new HashMap<>();

    protected <K, V> String cacheKey(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return CacheManager.CacheNames.pairNameOf(keyClass, valueClass);
    }

    /**
     * Gets or creates the cache by using the provided key and value class.
     *
     * @param keyClass The key class for cache selection.
     * @param valueClass The value class for cache selection.
     * @param cacheCreator Creator method that creates the cache.
     * @param <K> The defined key type for cache selection.
     * @param <V> The defined value type for cache selection.
     * @return Either a new or existing cache with the given specifications.
     */
    @NotNull
    public <K, V> Cache<K, V> getOrCreate(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass, Supplier<Cache<K, V>> cacheCreator) {
        // The creator runs only on a miss; the cast is unchecked, so the pair name alone decides
        // which cache is returned.
        return (Cache<K, V>) caches.computeIfAbsent(cacheKey(keyClass, valueClass), k -> cacheCreator.get());
    }

    /**
     * Gets the cache of the provided key and value pair or {@code null}.
     *
     * @param keyClass The key class.
     * @param valueClass The value class.
     * @param <K> The key generic type.
     * @param <V> The value generic type.
     * @return Either the existing cache or {@code null} none could be found.
     */
    public <K, V> Cache<K, V> get(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return (Cache<K, V>) caches.get(cacheKey(keyClass, valueClass));
    }

    /**
     * Clears all caches in this bucket.
     */
    public void clearAll() {
        // Every cache is closed before the map is emptied, so no registered cache is dropped
        // without being closed.
        caches.values().forEach(Cache::close);
        caches.clear();;
    }

    /**
     * Closes caches with no data.
     */
    public void clearEmpty() {
        // Closed caches are removed from the map.
        caches.values().removeIf(cache -> {
            if (!cache.isEmpty()) {
                return false;
            }
            cache.close();
            return true;
        });
    };

    /**
     * Clears an entry with the specified key and value pair.
     *
     * @param keyClass The key class.
     * @param valueClass The value class.
     * @param <K> The key type parameter.
     * @param <V> The value type parameter.
     */
    public <K, V> void clearEntry(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        // An absent pair is a no-op; the cache is cleared, not closed or removed.
        Cache<K,V> cache = get(keyClass, valueClass);
        if (cache != null) {
            cache.clear();
        }
    }

    public boolean isEmpty() {
        return caches.isEmpty();
    }

    public int size() {
        return caches.size();
    }

    public <K, V> Cache<K, V> single() {
        // Callers check that size() is 1 first, as getExistingServerCache does.
        return (Cache<K, V>) CollectionUtils.first(caches.values());
    }

    public void forEachCache(Consumer<Cache<?, ?>> c) {
        caches.values().forEach(c);
    }

}
