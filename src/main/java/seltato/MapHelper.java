package seltato;

import java.util.Map;

/**
 * Null-safe checks on maps.
 */
public final class MapHelper {

    private MapHelper() {
    }

    /**
     * @return true if the map is not null and holds at least one entry
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        // Null counts as empty, so callers need no null check of their own.
        return map != null && !map.isEmpty();
    }
}
