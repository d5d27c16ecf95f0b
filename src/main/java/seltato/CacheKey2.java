package seltato;

/**
 * Cache key made of two parts. Subclasses keep the keys of different caches apart, since keys of
 * different classes are never equal.
 *
 * @param <K1> type of the first part
 * @param <K2> type of the second part
 */
public class CacheKey2<K1, K2> extends KeyValuePair<K1, K2> {

    /**
     * Adds nothing to KeyValuePair. Each cache uses its own subclass so that its keys stay apart
     * from other caches.
     */
    public CacheKey2(K1 key1, K2 key2) {
        super(key1, key2);
    }
}
