/*
 * Keeps each value under two independent keys, one HashMap per key type, so either key finds it;
 * put writes both maps, replacing earlier values.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class BiKeyMap<K1,K2,V> {
    private Map<K1, V> byFirstKey = new HashMap<K1, V>();
    private Map<K2, V> bySecondKey = new HashMap<K2, V>();

    public void put( K1 key1, K2 key2, V value ) {
        byFirstKey.put(key1,value);
        bySecondKey.put(key2,value);
    }

    public V getByFirstKey( K1 key1 ) {
        return byFirstKey.get(key1);
    }

    public V getBySecondKey( K2 key2 ) {
        return bySecondKey.get(key2);
    }
}
