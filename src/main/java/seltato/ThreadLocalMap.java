package seltato;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map that saves map entries in thread-local manner. Synchronous usage around
 * that map is not required, because the thread-local map has no issue around
 * active mapping.
 *
 * @param <K> Generic key type.
 * @param <V> Generic value type.
 */
public class ThreadLocalMap<K, V> implements Map<K, V> {

    /**
     * Each thread has its own HashMap, so size, lookups, writes and clear affect only the calling
     * thread's entries.
     */
    private ThreadLocal<Map<K, V>> storage = ThreadLocal.withInitial(HashMap::new);

    private final Map<K, V> currentMap() {
        return storage.get();
    }

    @Override
    public int size() {
        return currentMap().size();
    }

    @Override
    public boolean isEmpty() {
        return currentMap().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return currentMap().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return currentMap().containsValue(value);
    }

    @Override
    public V get(Object key) {
        return currentMap().get(key);
    }

    @Override
    public V put(K key, V value) {
        return currentMap().put(key, value);
    }

    @Override
    public V remove(Object key) {
        return currentMap().remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        currentMap().putAll(m);
    }

    @Override
    public void clear() {
        currentMap().clear();
    }

    @Override
    public Set<K> keySet() {
        // Views reflect the calling thread's map; handing one to another thread still shows this
        // thread's entries.
        return currentMap().keySet();
    }

    @Override
    public Collection<V> values() {
        return currentMap().values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return currentMap().entrySet();
    }

}
