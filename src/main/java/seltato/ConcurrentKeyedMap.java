package seltato;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A Cache whose entries are kept in a ThreadLocalMap.
 *
 * @param <K> the key type of the mapped entries.
 * @param <V> the value type of the mapped entries.
 */
public class ConcurrentKeyedMap<K,V> extends Cache<K,V> {

    ConcurrentKeyedMap(@NotNull final Class<K> keyClass, @NotNull final Class<V> valueClass) {
        super(keyClass, valueClass);
    }
    
    /**
     * This method creates map implemented as a ThreadLocalMap.
     *
     * @return A new ThreadLocalMap for the entries of this Cache.
     */
    @Override	
    protected Map<K, Cache.Slot<V>> createMap() {
    	// Every call returns a new, empty map, so no two Cache instances share entries.
    	return new ThreadLocalMap<K, Cache.Slot<V>>();
    }
}
