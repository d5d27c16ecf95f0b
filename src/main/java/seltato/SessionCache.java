package seltato;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * In-memory cache object that can be used for caching objects in the scope of a
 * {@code SESSION} on the server side of the implementation.
 *
 * @param <K> Key type parameter.
 * @param <V> Value type parameter.
 */
public class SessionCache<K, V> extends Cache<K, V> {

    private SecSignSession session;

    SessionCache(@NotNull SecSignSession session, @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        super(keyClass, valueClass);
        this.session = session;
    }

    @Override
    protected Map<K, Slot<V>> createMap() {
        return new ConcurrentHashMap<>();
    }

    @Override
    protected Map<K, Slot<V>> activeMap() {
        // Every map access goes through this check, so once the session ends, reads, writes and
        // clear all throw.
        if (session == null || !session.isActive()) {
            throw new ServiceRuntimeException("The session the cache is bound to is not valid any longer. The cache cannot be accessed.");
        }
        return super.activeMap();
    }

    @Override
    public void clear() {
        // Map and Collection values are emptied in place, so any other holder of the same instance
        // sees them empty; null slots are skipped.
        for (Slot<V> slot : activeMap().values()) {
            if (slot == null) {
                continue;
            }
            if (slot.getValue() instanceof Map) {
                ((Map<?, ?>)slot.getValue()).clear();
            } else if (slot.getValue() instanceof Collection) {
                ((Collection<?>)slot.getValue()).clear();
            }
        }
        // Runs after the values are emptied, then drops the slots themselves.
        super.clear();
    }

    @Override
    public int size() {
        return activeMap().size();
    }

}
