package seltato;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Server scoped cache backed by a concurrent map.
 *
 * @param <K> The cache key type.
 * @param <V> The cache value type.
 */
public class ServerCache<K, V> extends Cache<K, V> {

    ServerCache(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
        super(keyClass, valueClass);
    }

    ServerCache(@NotNull Class<K> keyClass, @NotNull Class<V> valueClass, @NotNull Supplier<IdHolder> idRes) {
        super(keyClass, valueClass);
        // The supplier is called once, at construction; capacity is set only when the id is
        // non-null.
        Objects.requireNonNull(idRes, "Serevr cache configuration supplier is null.");
        IdHolder idHolder = idRes.get();
        if(idHolder.getId() != null)
        {
            setCapacity(idHolder.getId());
        }
    }

    @Override
    protected Map<K, Slot<V>> createMap() {
        // A concurrent map, because server caches are shared across threads.
        return new ConcurrentHashMap<>();
    }

}
