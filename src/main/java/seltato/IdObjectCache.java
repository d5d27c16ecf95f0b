/*
 * Maps Long IDs to objects in a HashMap, with lookup, compute-if-absent, removal, iteration and
 * clearing. getFirstId scans the keys present now, while lowestId follows put2 calls only.
 * Subclasses reach the map through getEntries.
 */
package seltato;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class IdObjectCache<T> {
    @NotNull
    private Map<Long, T> entries = new HashMap<>();
    /**
     * Only put2 updates this value, and it is null until the first put2. remove2, clear and
     * getOrCompute leave it unchanged.
     */
    private Long lowestId;

    @NotNull
    protected Map<Long, T> getEntries() {
        return entries;
    }

    public Long getLowestId() {
        return lowestId;
    }

    /**
     * @return the smallest ID held now, or null when the cache is empty
     */
    public Long getFirstId() {
        // Scans every key on each call; for example, keys {7, 3, 9} give 3.
        Long first = null;
        for (Long id : getEntries().keySet()) {
            if (first == null || id < first) {
                first = id;
            }
        }
        return first;
    }

    public T get2(@NotNull Long id) {
        return getEntries().get(id);
    }

    /**
     * HashMap.computeIfAbsent runs the creator only for an ID that is missing or mapped to null,
     * and stores nothing if the creator returns null.
     */
    public T getOrCompute(@NotNull Long id, @NotNull Function<Long, ? extends T> creator) {
        return getEntries().computeIfAbsent(id, creator);
    }

    public T remove2(@NotNull Long id) {
        return getEntries().remove(id);
    }

    public boolean containsId(@NotNull Long id) {
        return getEntries().containsKey(id);
    }

    /**
     * A null id fails requireNonNull with NullPointerException before anything changes. Puts of 5,
     * then 2, then 8 leave lowestId at 2, and the return value is the object previously held under
     * the ID, or null.
     */
    public T put2(@NotNull Long id, T t) {
        Objects.requireNonNull(id, "Cannot add orgId to orgId object cache map. OrgId is null.");
        if (lowestId == null) {
            lowestId = id;
        } else if (id < lowestId) {
            lowestId = id;
        }
        return getEntries().put(id, t);
    }

    /**
     * Both the iterator and the entry set are live views of the HashMap, so removing through them
     * removes from the cache.
     */
    public Iterator<Long> keyIterator() {
        return getEntries().keySet().iterator();
    }

    public Set<Map.Entry<Long, T>> entrySet2() {
        return getEntries().entrySet();
    }

    public void clear() {
        getEntries().clear();
    }

    public boolean isEmpty() {
        return getEntries().isEmpty();
    }
}
