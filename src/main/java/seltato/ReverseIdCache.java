/*
 * Extends IdObjectCache with a reverse index from object to ID, which put2 and clear keep in step
 * with the forward map.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReverseIdCache<T> extends IdObjectCache<T> {
    @NotNull
    private final Map<T, Long> reverseIndex = new HashMap<>();

    public Long getId(T t) {
        return reverseIndex.get(t);
    }

    public T getObject(@NotNull Long id) {
        return super.get2(id);
    }

    @Override
    public T put2(@NotNull Long id, T t) {
        // The reverse index is written before the forward map, so an object stored under IDs 1 and
        // then 2 maps back to 2.
        reverseIndex.put(t, id);
        return super.put2(id, t);
    }

    @Override
    public void clear() {
        super.clear();
        reverseIndex.clear();
    }
}
