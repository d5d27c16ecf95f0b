/*
 * Wraps a map so that callers get only lookups and an entry iterator whose remove() throws. The
 * wrapped map is held by reference, so later changes to it show through this wrapper.
 */
package seltato;

import java.util.Iterator;
import java.util.Map;

public class ReadOnlyMap<K, V> {
    private Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        this.map = map;
    }

    public V get(Object key) {
        return this.map.get(key);
    }

    public ReadOnlyIterator entryIterator() {
        return new ReadOnlyIterator(this.map.entrySet().iterator());
    }

    class ReadOnlyIterator implements Iterator<Map.Entry<K, V>> {
        private Iterator<Map.Entry<K, V>> iterator;

        public ReadOnlyIterator(Iterator<Map.Entry<K, V>> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Map.Entry<K, V> next() {
            return iterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() not supported by this read only iterator.");
        }
    }

}
