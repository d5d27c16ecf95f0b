package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Merges maps with fallback values.
 */
public final class MapMerger {

    private MapMerger() {
    }

    /**
     * A new map with the entries of both maps; for a key in both, the value of {@code primary} is
     * taken, the one of {@code fallback} only where primary has none. A null map counts as empty.
     */
    public static <K, V> Map<K, V> merge(Map<? extends K, ? extends V> primary, Map<? extends K, ? extends V> fallback) {
        Map<K, V> merged = new HashMap<>();
        if (fallback != null) {
            merged.putAll(fallback);
        }
        if (primary != null) {
            for (Map.Entry<? extends K, ? extends V> entry : primary.entrySet()) {
                // A null value in primary never replaces a fallback value, but a key found only in
                // primary keeps its null. For example, primary {a=null, b=2} with fallback {a=1}
                // gives {a=1, b=2}.
                if (entry.getValue() != null || !merged.containsKey(entry.getKey())) {
                    merged.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return merged;
    }
}
