package seltato;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed reads from the maps that parsed JSON request bodies become. Where several keys are
 * given, the first one present in the map is used. A missing key or a null value gives null.
 */
public final class JsonParams {

    private JsonParams() {
    }

    /**
     * A null map is read like an empty one.
     */
    private static Object lookup(Map<String, ?> map, String... keys) {
        if (map == null)
            return null;
        for (String key : keys)
            if (map.containsKey(key))
                return map.get(key);
        return null;
    }

    /**
     * @return the value cast to the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Map<String, Object> map, String... keys) {
        // The cast is unchecked, so a wrong T throws ClassCastException where the caller assigns
        // the result, not here.
        return (T) lookup(map, keys);
    }

    /**
     * @return the value as string; numbers and booleans in their JSON form.
     */
    public static String getString(Map<String, ?> map, String... keys) {
        Object value = lookup(map, keys);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A number is converted, a string must hold an integer.
     *
     * @throws NumberFormatException if the value is no integer.
     */
    public static Long getLong(Map<String, Object> map, String... keys) {
        Object value = lookup(map, keys);
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).longValue();
        String s = String.valueOf(value).trim();
        // A blank string counts as missing. " 12 " gives 12, while "1.5" or "abc" throw.
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    /**
     * @throws NumberFormatException if the value is no integer or out of the int range.
     */
    public static Integer getInteger(Map<String, Object> map, String... keys) {
        Long value = getLong(map, keys);
        if (value == null)
            return null;
        // intValue would silently cut the value: 3000000000 would become -1294967296.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new NumberFormatException("The value " + value + " is out of the integer range.");
        return value.intValue();
    }

    public static boolean hasLongValue(Map<String, Object> map, String key) {
        try {
            // A value that is not an integer counts as absent here rather than throwing.
            return getLong(map, key) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean hasIntegerValue(Map<String, Object> map, String key) {
        try {
            return getInteger(map, key) != null;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A Boolean is returned as is, a string is true when it equals "true" ignoring case.
     */
    public static Boolean getBoolean(Map<String, Object> map, String... keys) {
        Object value = lookup(map, keys);
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value;
        // Any string other than "true" in some case gives false, so "yes", "1" and the number 1
        // all give false.
        return Boolean.valueOf(String.valueOf(value).trim());
    }

    /**
     * @return false also for a missing key.
     */
    public static boolean isTrue(Map<String, Object> map, String key) {
        return Boolean.TRUE.equals(getBoolean(map, key));
    }

    /**
     * @return the list held in the map itself, so that changes to it show in the map.
     * @throws ClassCastException if the value is no list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getMapList(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) lookup(map, key);
    }

    /**
     * @return a copy of the nested map with every non-null value as string.
     * @throws ClassCastException if the value is no map.
     */
    public static Map<String, String> getStringMap(Map<String, Object> map, String key) {
        Map<?, ?> nested = (Map<?, ?>) lookup(map, key);
        if (nested == null)
            return null;
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : nested.entrySet())
            result.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        return result;
    }

    public static boolean isMapEmpty(Map<String, ?> map) {
        return map == null || map.isEmpty();
    }
}
