package seltato;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Key value cache. Each value is kept in a {@link Slot}, which may carry an expiry time: an
 * expired slot counts as absent and is dropped on the next access of its key. A cache with a
 * capacity drops its oldest slot when a new key would exceed it.
 * <p>
 * Subclasses choose the map that holds the slots ({@link #createMap()}) and may check each access
 * ({@link #activeMap()}). {@link CacheManager} creates the scoped caches.
 *
 * @param <K> The cache key type.
 * @param <V> The cache value type.
 */
public class Cache<K, V> {

    /**
     * Separator of the parts joined by {@link #buildKey(Object...)}.
     */
    public static final String KEY_SEPARATOR = "::";

    @Nullable
    private final Class<K> keyClass;
    @Nullable
    private final Class<V> valueClass;

    /**
     * Created on first access and dropped by {@link #close()}.
     */
    private volatile Map<K, Slot<V>> map;

    /**
     * Maximum number of slots, or null for no limit.
     */
    private volatile Long capacity;

    /**
     * Whether several users of the request read and fill the cache (see {@link #setShared}).
     */
    private volatile boolean shared;

    public Cache() {
        this(null, null);
    }

    /**
     * Marks the cache as shared by several users within its scope; the slots are thread safe
     * either way.
     *
     * @return this cache
     */
    public Cache<K, V> setShared(boolean shared) {
        this.shared = shared;
        return this;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * Whether entries put with a time to live expire; false keeps every entry until it is removed.
     */
    private volatile boolean expiring = true;

    /**
     * Turns the expiry of entries on or off.
     *
     * @return this cache
     */
    public Cache<K, V> withExpiry(boolean expiring) {
        this.expiring = expiring;
        return this;
    }

    /**
     * Time to live in milliseconds of the entries put without one; 0 keeps them until removed.
     */
    private volatile long timeoutMillis;

    /**
     * Lets the entries put without a time to live of their own expire after the given time.
     *
     * @param timeoutMillis milliseconds until such an entry expires; 0 or less means no expiry
     * @return this cache
     */
    public Cache<K, V> withTimeout(long timeoutMillis) {
        // A negative timeout is stored as 0, meaning no expiry.
        this.timeoutMillis = Math.max(0L, timeoutMillis);
        return this;
    }

    /**
     * Whether null values are kept as entries; false makes putting null remove the entry.
     */
    private volatile boolean nullable = true;

    /**
     * Allows or forbids null values as entries.
     *
     * @return this cache
     */
    public Cache<K, V> setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    protected Cache(@Nullable Class<K> keyClass, @Nullable Class<V> valueClass) {
        this.keyClass = keyClass;
        this.valueClass = valueClass;
    }

    /**
     * Joins the parts to one key, e.g. ("checkForSigner", 5, 12) gives "checkForSigner::5::12".
     */
    @NotNull
    public static String buildKey(Object... parts) {
        // A null part is written as "null". The parts ("a::b") and ("a", "b") give the same key.
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                key.append(KEY_SEPARATOR);
            }
            key.append(parts[i]);
        }
        return key.toString();
    }

    /**
     * Creates the map that holds the slots of this cache. The default map is safe for use by
     * several threads.
     */
    protected Map<K, Slot<V>> createMap() {
        // ConcurrentHashMap rejects null keys with NullPointerException. Null values are fine
        // because each is held in a Slot.
        return new ConcurrentHashMap<>();
    }

    /**
     * The map of this cache, created on first use. Every access goes through here.
     */
    protected Map<K, Slot<V>> activeMap() {
        // The volatile field is read once into a local. It is read again under the lock so that
        // two threads cannot both create a map and lose the entries put into one of them.
        Map<K, Slot<V>> current = map;
        if (current == null) {
            synchronized (this) {
                current = map;
                if (current == null) {
                    current = createMap();
                    map = current;
                }
            }
        }
        return current;
    }

    /**
     * Makes sure the map of this cache exists; existing entries stay.
     */
    public void init() {
        activeMap();
    }

    /**
     * Finishes setting the cache up (see {@link #init()}) and returns it.
     */
    public Cache<K, V> build() {
        init();
        return this;
    }

    /**
     * The cache itself, for a caller that takes it from a lookup such as a session cache.
     */
    public Cache<K, V> get() {
        return this;
    }

    public Class<K> getKeyClass() {
        return keyClass;
    }

    public Class<V> getValueClass() {
        return valueClass;
    }

    /**
     * Sets the maximum number of entries; null or a value below 1 means no limit.
     */
    public void setCapacity(Long capacity) {
        // 0 and negative values count as no limit, as null does.
        this.capacity = capacity == null || capacity < 1 ? null : capacity;
    }

    /**
     * The live slot of the key, or null. An expired slot is removed.
     */
    @Nullable
    private Slot<V> liveSlot(K key) {
        Map<K, Slot<V>> m = activeMap();
        Slot<V> slot = m.get(key);
        if (slot != null && slot.isExpired()) {
            // The two-argument remove drops the slot only if it is still the expired one, so a
            // fresh value put meanwhile by another thread stays.
            m.remove(key, slot);
            return null;
        }
        return slot;
    }

    /**
     * The cached value of the key, or null if there is none.
     */
    @Nullable
    public V get(K key) {
        Slot<V> slot = liveSlot(key);
        // A stored null looks the same as no entry here; containsKey tells them apart.
        return slot == null ? null : slot.getValue();
    }

    /**
     * Same as {@link #get(Object)}.
     */
    @Nullable
    public V getValue(K key) {
        return get(key);
    }

    /**
     * Same as {@link #get(Object)}.
     */
    @Nullable
    public V getCached(K key) {
        return get(key);
    }

    /**
     * Same as {@link #get(Object)}.
     */
    @Nullable
    public V lookup(K key) {
        return get(key);
    }

        /**
     * The cached value of the key, if there is one.
     */
    public Optional<V> getOptional(K key) {
        return find(key);
    }

/**
     * The cached value of the key; empty if there is none or it is null.
     */
    @NotNull
    public Optional<V> find(K key) {
        // A stored null also gives an empty Optional.
        return Optional.ofNullable(get(key));
    }

    /**
     * The cached value of the key, or else the value of the loader, which is then cached. A null
     * from the loader is returned but not cached.
     */
    public V get(K key, @NotNull Supplier<? extends V> loader) {
        // The loader runs without a lock. Two threads missing the same key may both load it, and
        // the last put wins.
        Slot<V> slot = liveSlot(key);
        if (slot != null) {
            return slot.getValue();
        }
        V value = loader.get();
        // A null result is not cached, so the loader runs again on the next call.
        if (value != null) {
            put(key, value);
        }
        return value;
    }

    /**
     * Same as {@link #get(Object, Supplier)}.
     */
    public V getOrCreate(K key, @NotNull Supplier<? extends V> loader) {
        return get(key, loader);
    }

    /**
     * Same as {@link #get(Object, Supplier)}.
     */
    public V getOrLoad(K key, @NotNull Supplier<? extends V> loader) {
        return get(key, loader);
    }

    /**
     * Same as {@link #get(Object, Supplier)}.
     */
    public V getOrCompute(K key, @NotNull Supplier<? extends V> loader) {
        return get(key, loader);
    }

    /**
     * The cached value of the key, or else the value the function computes from the key, which
     * is then cached. A null from the function is returned but not cached.
     */
    public V computeIfAbsent(K key, @NotNull Function<? super K, ? extends V> function) {
        return get(key, () -> function.apply(key));
    }

    /**
     * Whether a live entry exists for the key.
     */
    public boolean containsKey(K key) {
        return liveSlot(key) != null;
    }

    /**
     * Same as {@link #containsKey(Object)}.
     */
    public boolean contains(K key) {
        return containsKey(key);
    }

    /**
     * Same as {@link #containsKey(Object)}.
     */
    public boolean isCached(K key) {
        return containsKey(key);
    }

    /**
     * Same as {@link #containsKey(Object)}.
     */
    public boolean hasEntry(K key) {
        return containsKey(key);
    }

    /**
     * Whether a live entry with a non-null value exists for the key.
     */
    public boolean hasValue(K key) {
        return get(key) != null;
    }

    /**
     * Caches the value without expiry, or for the timeout set with {@link #withTimeout(long)}.
     *
     * @return the given value
     */
    public V put(K key, V value) {
        return store(key, value, timeoutMillis);
    }

    /**
     * Caches the value for the given time.
     *
     * @param ttlMillis milliseconds until the entry expires; 0 or less means no expiry
     * @return the given value
     */
    public V put(K key, V value, long ttlMillis) {
        return store(key, value, ttlMillis);
    }

    /**
     * Same as {@link #put(Object, Object, long)}.
     */
    public V putWithTtl(K key, V value, long ttlMillis) {
        return store(key, value, ttlMillis);
    }

    private V store(K key, V value, long ttlMillis) {
        Map<K, Slot<V>> m = activeMap();
        // With null values forbidden, putting null removes the entry.
        if (value == null && !nullable) {
            m.remove(key);
            return null;
        }
        Long limit = capacity;
        // Eviction runs only for a new key, because replacing a value does not grow the map. The
        // test and the put are separate steps, so concurrent puts can briefly exceed the limit.
        if (limit != null && !m.containsKey(key)) {
            evict(m, limit);
        }
        // An expiry of 0 means never. Example: a ttl of 500 at time t gives expiresAt t + 500, and
        // the slot counts as expired from then on.
        m.put(key, new Slot<>(value, expiring && ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0L));
        return value;
    }

    /**
     * Drops expired slots, then the oldest slots, until one more entry fits the limit.
     */
    private void evict(Map<K, Slot<V>> m, long limit) {
        // Expired slots go first, so live slots are evicted only if there is still no room.
        m.entrySet().removeIf(e -> e.getValue().isExpired());
        // The test is >= so that one free place remains for the entry about to be put: with limit
        // 3 and 3 slots, one is removed.
        while (m.size() >= limit) {
            K oldest = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<K, Slot<V>> e : m.entrySet()) {
                // Age is the time the slot was put, not of the last read. Re-putting a key renews
                // it. On ties, the first slot found is taken.
                if (e.getValue().getCreated() < oldestTime) {
                    oldestTime = e.getValue().getCreated();
                    oldest = e.getKey();
                }
            }
            // Without this guard, the loop would never end if no slot were found.
            if (oldest == null) {
                return;
            }
            m.remove(oldest);
        }
    }

    /**
     * Removes the entry of the key.
     *
     * @return the removed value, or null
     */
    @Nullable
    public V remove(K key) {
        Slot<V> slot = activeMap().remove(key);
        // An expired slot is still removed, but null is returned for it.
        return slot == null || slot.isExpired() ? null : slot.getValue();
    }

    /**
     * Same as {@link #remove(Object)}; owner names what the key belongs to (such as the portfolio
     * of a step) and is not part of the key.
     */
    @Nullable
    public V remove(Object owner, K key) {
        // owner is not used.
        return remove(key);
    }

    /**
     * Removes the entries whose key matches the filter.
     */
    public void removeIf(@NotNull Predicate<? super K> filter) {
        // Expired slots are tested against the filter as well.
        activeMap().keySet().removeIf(filter);
    }

    /**
     * Same as {@link #remove(Object)}.
     */
    public void invalidate(K key) {
        remove(key);
    }

    /**
     * The cached values of those keys that have one.
     */
    @NotNull
    public Set<V> getAll(@NotNull Collection<K> keys) {
        // This is a hash set: equal values of different keys count once, and the key order is
        // lost.
        Set<V> found = new HashSet<>();
        for (K key : keys) {
            V value = get(key);
            if (value != null) {
                found.add(value);
            }
        }
        return found;
    }

    /**
     * Those of the keys that have no cached value, in their order.
     */
    @NotNull
    public Set<K> missingKeys(@NotNull Collection<K> keys) {
        Set<K> missing = new LinkedHashSet<>();
        for (K key : keys) {
            // A key whose stored value is null counts as missing.
            if (get(key) == null) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * The live values of this cache.
     */
    @NotNull
    public Collection<V> values() {
        List<V> live = new ArrayList<>();
        for (Slot<V> slot : activeMap().values()) {
            if (!slot.isExpired()) {
                live.add(slot.getValue());
            }
        }
        return live;
    }

    public int size() {
        // Expired slots not yet removed are counted too, here and in isEmpty.
        return activeMap().size();
    }

    public boolean isEmpty() {
        return activeMap().isEmpty();
    }

    /**
     * Removes all entries.
     */
    public void clear() {
        activeMap().clear();
    }

    /**
     * Removes all entries and releases the map; a later access starts with a new, empty map.
     */
    public void close() {
        Map<K, Slot<V>> current = map;
        // The field is cleared before the old map, so later accesses build a new map. A thread
        // still holding the old map may write into it, and that write is lost.
        map = null;
        if (current != null) {
            current.clear();
        }
    }

    /**
     * A cached value with its creation time and optional expiry time.
     *
     * @param <V> The value type.
     */
    public static class Slot<V> {

        private final V value;
        /**
         * Set when the slot is built, which is when the value is put; eviction orders slots by
         * this time.
         */
        private final long created = System.currentTimeMillis();
        /**
         * Milliseconds since the epoch; 0 means the slot never expires.
         */
        private final long expiresAt;

        public Slot(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        public V getValue() {
            return value;
        }

        public long getCreated() {
            return created;
        }

        public boolean isExpired() {
            // A slot expires at exactly expiresAt, not only after it.
            return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
        }
    }
}
