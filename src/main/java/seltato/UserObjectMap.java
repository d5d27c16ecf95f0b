package seltato;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Map that stores data per user name and organization ID.
 */
public class UserObjectMap<T> {

    /**
     * The map is not synchronized, so callers sharing one instance across threads must lock around
     * it.
     */
    private final Map<String, T> entries = new HashMap<>();

    /**
     * Returns the item for the user name / orgId, if exists.
     * @return The data for the user name / orgId, if exisits, else null.
     */
    public T get(String username, Long orgId) {
        String key = buildKey(username, orgId);
        return entries.get(key);
    }

    /**
     * Removes and returns the item with the provided user name / orgId.
     * @return The data which is removed, if exists, else null.
     */
    public T remove(String username, Long orgId) {
        String key = buildKey(username, orgId);
        return entries.remove(key);
    }

    /**
     * Puts data with the user name / orgId into the map.
     */
    public void put(String username, Long orgId, T dataObject) {
        String key = buildKey(username, orgId);
        entries.put(key, dataObject);
    }

    private static String buildKey(String username, Long orgId) {

        if(username == null) {
            throw new IllegalArgumentException("Can't get object from map because Nimbus Pass username is null");
        }

        if(orgId == null) {
            throw new IllegalArgumentException("Can't get object from map because Nimbus Pass orgId is null");
        }

        // User names are lowercased, so lookups ignore case: "Alice" with org 7 gives "alice 7".
        // The numeric orgId always follows the last space, so keys of different pairs cannot
        // collide. Null arguments throw.
        return username.toLowerCase() + " " + orgId;
    }

    public Collection<T> values() {
        // This returns the map's live view, so later changes to the map show through it.
        return entries.values();
    }

    public int size() {
        return entries.size();
    }
}
