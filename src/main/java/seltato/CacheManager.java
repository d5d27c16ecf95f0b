package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Basic cache handler that allows caching for different usage case.
 *
 */
public class CacheManager {

    /**
     * Single shared instance created at class load; every scope map below lives as long as this
     * object.
     */
    private static CacheManager instance = new CacheManager();

    @NotNull
    private final ConcurrentMap<String, CacheBucket> serverCaches = new ConcurrentHashMap<>();

    /**
     * Session buckets are keyed by the pair (getCurrentOrgId, session id), and each value maps
     * registree class names to buckets.
     */
    @NotNull
    private final ConcurrentMap<KeyValuePair<Long, String>, Map<String, CacheBucket>> sessionCaches = new ConcurrentHashMap<>();

    /**
     * Each thread gets its own bucket map, so request and object caches are seen only by the
     * thread that created them.
     */
    @NotNull
    private final ThreadLocal<Map<String, CacheBucket>> requestCaches = ThreadLocal.withInitial(HashMap::new);

    private CacheManager() { }

    public static CacheManager getInstance() {
        return instance;
    }

    private final <R> CacheBucket bucketForClass(@NotNull Map<String, CacheBucket> map, @NotNull Class<R> fromClass) {
        return bucketForName(map, CacheNames.nameOf(fromClass));
    }

    /**
     * The bucket is created on first lookup, so every get-or-create call leaves a bucket behind
     * for the name, even before a cache is added.
     */
    private final <R> CacheBucket bucketForName(@NotNull Map<String, CacheBucket> map, @NotNull String forName) {
        return map.computeIfAbsent(forName, k -> new CacheBucket());
    }

    @NotNull
    private final <R, K, V> Cache<K, V> cacheForClass(@NotNull Map<String, CacheBucket> map, @NotNull Class<R> fromClass, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass, @NotNull Supplier<Cache<K, V>> onCacheMiss) {
        return bucketForClass(map, fromClass).getOrCreate(keyClass, valueClass, onCacheMiss);
    }

    @NotNull
    private final <R, K, V> Cache<K, V> cacheForName(@NotNull Map<String, CacheBucket> map, @NotNull String fromName, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass, @NotNull Supplier<Cache<K, V>> onCacheMiss) {
        return bucketForName(map, fromName).getOrCreate(keyClass, valueClass, onCacheMiss);
    }

    /**
     * Lookup only: returns null instead of creating a bucket, which the clear, evict and
     * existing-cache methods rely on.
     */
    private final <R> CacheBucket findBucket(@NotNull Map<String, CacheBucket> map, @NotNull Class<R> fromClass) {
        return map.get(CacheNames.nameOf(fromClass));
    }

    /**
     * Gets or creates a cache with request scope. The operation will load an
     * existing cache mapped to the registree and the specified key and value
     * class or it will initialize a new cache if there is no cache mapped to
     * the given parameters ({@code registree}, {@code keyClass} and
     * {@code valueClass}).
     *
     * @param type The registree where the cache is mapped to.
     * @param keyClass The class instance that indicates the key type.
     * @param valueClass The class instance that indicates the value type.
     * @param <R> The registree generic type.
     * @param <K> The key generic type.
     * @param <V> The value generic type.
     * @return A new or existing cache mapped to the given specification.
     */
    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateRequestCache(@NotNull Class<R> type, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return cacheForClass(currentRequestBuckets(), type, keyClass, valueClass, () -> new ConcurrentKeyedMap<>(keyClass, valueClass));
    }

    /**
     * Creates a new cache instance for the provided object by calculating a unique
     * identifier from the object and then creating the entry for the object
     * indicator.
     *
     * @param object The object instance that is used for cache initialization.
     * @param key The cache key class.
     * @param value The cache value class.
     * @param <K> The cache key generic parameter.
     * @param <V> The cache value generic parameter.
     * @return A cache that can be used.
     */
    @NotNull
    public <K, V> Cache<K, V> getOrCreateObjectCache(@NotNull Object object, @NotNull Class<K> key, @NotNull Class<V> value) {
        // The name is built from the object's class and hash code, so two objects of one class
        // with equal hash codes share a cache within the thread.
        return cacheForName(currentRequestBuckets(), cacheNameOf(object), key, value, () -> new ConcurrentKeyedMap<>(key, value));
    }

    /** Same as {@link #getOrCreateObjectCache(Object, Class, Class)}. */
    @NotNull
    public <K, V> Cache<K, V> getOrCreateRequestCache(@NotNull Object object, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return getOrCreateObjectCache(object, keyClass, valueClass);
    }

    @NotNull
    private final String cacheNameOf(@NotNull Object object) {
        Objects.requireNonNull(object, "Cannot create name for cache from object. Object is null.");
        // Example: an instance of seltato.Foo with hashCode 255 is named "seltato.Foo@ff".
        return object.getClass().getName() + "@" + Integer.toHexString(object.hashCode());
    }

    @NotNull
    private final Map<String, CacheBucket> currentRequestBuckets() {
        return requestCaches.get();
    }

    /**
     * Loads a cache from the existing caches. See {@link #getOrCreateRequestCache(Class, Class, Class)}.
     *
     * @param registree The registree whose cache should be created.
     * @param keyClass The key class instance.
     * @param valueClass The value class instance.
     * @param <K> The key generic parameter.
     * @param <V> The value generic parameter.
     * @return A cache with the given specifications; never {@code null}.
     */
    @NotNull
    public <K, V> Cache<K, V> requestCache(@NotNull Class<?> registree, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return getOrCreateRequestCache(registree, keyClass, valueClass);
    }

    /**
     * Gets or creates a session scoped cache for the provided {@link SecSignSession}.
     *
     * @param session The session.
     * @param keyClass The key class.
     * @param valueClass The value class.
     * @param <R> The registree generic type.
     * @param <K> The key generic type.
     * @param <V> The value generic type.
     * @return A cache that is mapped to the given session.
     */
    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateSessionCache(@NotNull SecSignSession session, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        return sessionCacheFor(session.getClass(), session, keyClass, valueClass);
    }

    /**
     * Returns a new cache from the realm of the session scope caches.
     * The cache is created by creating a mapping using the {@code registree}.
     *
     * @param registree The register that is used to create a mapping.
     * @param session The session the cache is bound to.
     * @param keyClass The class instance of the key type.
     * @param valueClass The class instanec of the value.
     * @param <R> The type of the registree.
     * @param <K> The key generic type.
     * @param <V> The value generic type.
     * @return The existing session-scoped cache, if a mapping for the registree
     *         has been created, otherwise a new cache is initialised.
     */
    @NotNull
    public <R, K, V> Cache<K, V> sessionCacheFor(@NotNull Class<R> registree, @NotNull SecSignSession session, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Objects.requireNonNull(session, "Cannot get or create a session scope cache. The session supplier is null.");
        // An inactive session is rejected before any bucket map is created for it.
        if (!session.isActive()) {
            throw new ServiceRuntimeException("Cannot get or create a session scope cache. The session is not active and the cache cannot be accessed.");
        }
        // The creator runs only on a miss; the new SessionCache keeps the session, so each later
        // access checks it again.
        return cacheForClass(sessionBuckets(session.getCurrentOrgId(), session.getSessionId()), registree, keyClass, valueClass, () -> new SessionCache<>(session, keyClass, valueClass));
    }

    @NotNull
    private final Map<String, CacheBucket> sessionBuckets(@NotNull Long orgId, @NotNull String sessionId) {
        // Creates the per-session map on first use; it is concurrent so buckets for one session
        // can be added from several threads.
        return sessionCaches.computeIfAbsent(KeyValuePair.of(orgId, sessionId), k -> new ConcurrentHashMap<>());
    }

    /**
     * Clears all available session caches of the provided registree and for the specified key and value class.
     * Nothing happens if an cache of the provided key and value types and the registree type is not present.
     *
     * @param orgId The organisation id.
     * @param type The registree by which all bound session caches are found.
     * @param keyClass The key class instance.
     * @param valueClass The value class instance.
     * @param <R> The registree generic type.
     * @param <K> The key generic type.
     * @param <V> The value generic type.
     */
    public synchronized <R, K, V> void clearSessionCachesOfType(@NotNull Long orgId, @NotNull Class<R> type, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree and key and value class. OrgId is null.");
        CacheBucket cacheBucket;
        // Loops over a snapshot of every session matching orgId; sessions without a bucket for the
        // registree are skipped.
        for (Map<String, CacheBucket> caches : findSessionBuckets(orgId)) {
            cacheBucket = findBucket(caches, type);
            if (cacheBucket == null) {
                continue;
            }
            // Only the cache for this key and value pair is emptied; it stays registered in the
            // bucket.
            cacheBucket.clearEntry(keyClass, valueClass);
        }
    }

    /**
     * Closes each cache of the registree whose size equals evictBatch exactly; caches of any other
     * size are left untouched.
     */
    public synchronized <R> void evictSessionEntries(@NotNull Long orgId, @NotNull Class<R> type, int evictBatch) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        CacheBucket bucket;
        for (Map<String, CacheBucket> caches : findSessionBuckets(orgId)) {
            bucket = findBucket(caches, type);
            if (bucket == null) {
                continue;
            }
            bucket.forEachCache(cache -> {
                if (cache.size() == evictBatch) {
                    cache.close();
                }
            });
        }
    }

    /**
     * Clears all session caches of the provided registree.
     * Nothing happens if no such session cache exists.
     *
     * @param orgId The organisation id.
     * @param type The registree class by which all bound session caches are returned.
     * @param <R> The registree generic type.
     */
    public synchronized <R> void clearSessionCachesOf(@NotNull Long orgId, @NotNull Class<R> type) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        CacheBucket bucket;
        for (Map<String, CacheBucket> caches : findSessionBuckets(orgId)) {
            bucket = findBucket(caches, type);
            if (bucket == null) {
                continue;
            }
            // Closes all caches of the registree in each matching session and removes them from
            // its bucket.
            bucket.clearAll();
        }
    }

    /**
     * Clears all session caches of the provided registree in the sessions of every organisation.
     */
    public synchronized <R> void clearSessionCachesOf(@NotNull Class<R> type) {
        sessionCaches.keySet().stream().map(KeyValuePair::getKey).distinct().forEach(orgId -> clearSessionCachesOf(orgId, type));
    }

    /**
     * Closes the empty session caches for the provided organisation id that
     * are currently stored.
     *
     * @param orgId The organisation id.
     */
    public synchronized void clearSessionCaches(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot clear session scope caches for registree class. OrgId is null.");
        for (Map<String, CacheBucket> caches : findSessionBuckets(orgId)) {
            // Only caches that are empty are closed; the buckets themselves stay mapped.
            caches.values().forEach(CacheBucket::clearEmpty);
        }
    }

    @NotNull
    private final List<Map<String, CacheBucket>> findSessionBuckets(@NotNull Long orgId) {
        // Collected into a list so callers iterate a fixed set of matching sessions.
        return sessionCaches.entrySet().stream().filter(e -> e.getKey().hasKey(orgId)).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * Clears and removes all caches that are bound to the given organisation id and session id.
     *
     * @param orgId The organisation id.
     * @param sessionId The session scope cache id.
     */
    public void clearSession(@NotNull Long orgId, @NotNull String sessionId) {
        Objects.requireNonNull(sessionId, "Cannot clear session caches. The session id is null.");
        Objects.requireNonNull(orgId, "Cannot clear session caches. The org id is null.");
        KeyValuePair<Long, String> key = KeyValuePair.of(orgId, sessionId);
        // An unknown organisation and session pair is a no-op.
        Map<String, CacheBucket> buckets = sessionCaches.remove(key);
        if (buckets == null) {
            return;
        }
        // The pair is dropped first so a later lookup starts with a fresh map; then every cache is
        // closed and the bucket map emptied.
        for (CacheBucket bucket : buckets.values()) {
            bucket.clearAll();
        }
        buckets.clear();
    }

    /**
     * Clears the session cache with the specified registree and key and value classes.
     *
     * @param session The session supplier.
     * @param registree The registree identifier.
     * @param keyClass The key class.
     * @param valueClass The value class.
     * @param <R> Generic type for registree.
     * @param <K> Generic type for key.
     * @param <V> Generic type for value.
     */
    public <R, K, V> void clearSessionCache(@NotNull SecSignSession session, @NotNull Class<R> registree, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        Objects.requireNonNull(session, "Cannot get and clear a session scope cache. The session supplier is null.");
        if (!session.isActive()) {
            throw new ServiceRuntimeException("Cannot get and clear a session scope cache. The session is not active and the cache cannot be accessed.");
        }
        // Checked first because sessionBuckets would otherwise create an empty map for a session
        // that never had caches.
        if (!sessionCaches.containsKey(KeyValuePair.of(session.getCurrentOrgId(), session.getSessionId()))) {
            return;
        }
        CacheBucket bucket = findBucket(sessionBuckets(session.getCurrentOrgId(), session.getSessionId()), registree);
        if (bucket == null) {
            return;
        }
        bucket.clearEntry(keyClass, valueClass);
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateServerCache(@NotNull Class<R> type, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        // Server caches are shared by all threads and sessions, keyed by registree and then by key
        // and value pair.
        return cacheForClass(serverCaches, type, keyClass, valueClass, () -> new ServerCache<>(keyClass, valueClass));
    }

    @NotNull
    public <R, K, V> Cache<K, V> getOrCreateConfiguredServerCache(@NotNull Class<R> type, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass, @NotNull Supplier<IdHolder> cacheSupplier) {
        // The configuration supplier is used only when the cache is created here; an existing
        // cache keeps its current capacity.
        return cacheForClass(serverCaches, type, keyClass, valueClass, () -> new ServerCache<>(keyClass, valueClass, cacheSupplier));
    }

    public <R, K, V> Cache<K, V> getExistingServerCache(@NotNull Class<R> type) {
        CacheBucket bucket = findBucket(serverCaches, type);
        // Throws unless exactly one cache is registered for the registree, since without the key
        // and value classes no pair can be chosen.
        if (bucket == null || bucket.isEmpty()) {
            throw new ServiceRuntimeException("Did not find any cache for registree '" + type + "'. A cache must be registered first or access with getOrCreate.");
        }
        if (bucket.size() != 1) {
            throw new ServiceRuntimeException("Found more than one registered caches for registree '" + type + "'. They key and values classes must be specified in order to access the cache.");
        }
        return bucket.single();
    }

    @NotNull
    public <R, K> Cache<Class<? extends K>, K> getOrCreateClassIndexedCache(@NotNull Class<R> type, @NotNull Class<K> valueClass) {
        Class<Class<? extends K>> keyClass = (Class) valueClass.getClass();
        return cacheForClass(serverCaches, type, keyClass, valueClass, () -> new ServerCache<>(keyClass, valueClass));
    }

    static final class CacheNames {

        @NotNull
        static <R> String nameOf(Class<R> type) {
            // A null type fails here with a NullPointerException.
            return Objects.requireNonNull(type).getName();
        }

        @NotNull
        static <K, V> String pairNameOf(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
            // Example: String keys and Long values give "java.lang.String::java.lang.Long".
            return keyClass.getName() + "::" + valueClass.getName();
        }

    }

}
