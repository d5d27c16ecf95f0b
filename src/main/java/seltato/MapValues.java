/*
 * Reads typed values out of loosely typed maps and offers small helpers to build, merge, clear and
 * compare maps. Many getters take several candidate keys and use the first one whose value is not
 * null. They return null, false or an empty collection when the map or every value is missing.
 * Scalar conversions go through SoapRequestUtils, and list values may arrive as collections,
 * arrays or comma-separated text. Nested maps may arrive as maps, lists or JSON text, which
 * parseNamedMap and copyToStringKeyMap turn into string-keyed maps.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MapValues {

    /**
     * The first value of the ids that is not null, as the caller's type (a map, a list, a string
     * ...); null when none of them holds a value.
     *
     * @throws ClassCastException when the value is not of the caller's type
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(final Map<?, ?> map, final String... ids) {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return (T) value;
            }
        }
        return null;
    }

    /**
     * The map held under the key (looked up as given and as text), or null when there is none or
     * the value is no map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(final Map<?, ?> map, final Object key) {
        if (map == null || key == null) {
            return null;
        }
        // With key 5, the Integer key is tried first and the text "5" only when that gives null.
        Object value = map.get(key);
        if (value == null) {
            value = map.get(String.valueOf(key));
        }
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The list held under the id, or null when there is none or the value is no list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(final Map<?, ?> map, final String id) {
        final Object value = map == null ? null : map.get(id);
        return value instanceof List ? (List<T>) value : null;
    }

    /**
     * The search stops at the first key with a non-null value and returns its SoapRequestUtils
     * text form, even if that form is null; later keys are not tried.
     */
    public static String getString(final Map<String, ?> map, final String... ids) {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toStringOrNull(value);
            }
        }
        return null;
    }

    @Nullable
    public static String getFirstValidString(final Map<String, ?> dynamicResponseParams, final String... ids) {
        // When isMapEmpty holds for the map or no key is given, the result is null.
        if (isMapEmpty(dynamicResponseParams) || ids.length == 0) {
            return null;
        }
        // The first key's string is kept as a fallback. With keys a and b, a blank and b "x", the
        // result is "x"; with b absent, whatever getString gives for a comes back.
        final String firstString = getString(dynamicResponseParams, ids[0]);
        return Arrays.stream(ids)
                .map(id -> getString(dynamicResponseParams, id))
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(firstString);
    }

    public static <T> T getTypedValue(final Map<String, String> map, final String key, final Class<T> clazz) {
        // The text is parsed by the requested wrapper type. A malformed number throws
        // NumberFormatException, and Boolean yields true only for "true" in any letter case. Any
        // other class is cast directly, which throws ClassCastException unless that class accepts
        // a String.
        if (map == null || map.get(key) == null) {
            return null;
        }
        final String str = map.get(key);
        if (Long.class.equals(clazz)) {
            final Long l = Long.parseLong(str);
            return clazz.cast(l);
        } else if (Integer.class.equals(clazz)) {
            final Integer i = Integer.parseInt(str);
            return clazz.cast(i);
        } else if (Double.class.equals(clazz)) {
            final Double d = Double.parseDouble(str);
            return clazz.cast(d);
        } else if (Boolean.class.equals(clazz)) {
            final Boolean bool = Boolean.parseBoolean(str);
            return clazz.cast(bool);
        } else {
            return clazz.cast(str);
        }
    }

    @Nullable
    public static <T> List<T> getTypedList(final Map<String, String> map, final String key, final Class<T> clazz) {
        if (map == null || map.get(key) == null) {
            return null;
        }
        final String str = map.get(key);
        // The first and last characters are cut off before splitting on commas and trimming, so
        // "[1, 2]" becomes "1" and "2". A value shorter than two characters makes substring throw.
        String[] elements = Arrays.stream(str.substring(1, str.length() - 1).split(","))
                .map(String::trim).toArray(String[]::new);
        // For "[]" the split yields one empty element, which is replaced by an empty array, so an
        // empty list comes back instead of a parse failure.
        if (elements.length == 1 && elements[0].isEmpty()) {
            elements = new String[0];
        }
        if (Long.class.equals(clazz)) {
            return Arrays.stream(elements).map(Long::valueOf).map(clazz::cast).collect(Collectors.toList());
        } else if (Integer.class.equals(clazz)) {
            return Arrays.stream(elements).map(Integer::valueOf).map(clazz::cast).collect(Collectors.toList());
        } else if (Double.class.equals(clazz)) {
            return Arrays.stream(elements).map(Double::valueOf).map(clazz::cast).collect(Collectors.toList());
        } else if (Boolean.class.equals(clazz)) {
            return Arrays.stream(elements).map(Boolean::valueOf).map(clazz::cast).collect(Collectors.toList());
        } else {
            // For any other class, the trimmed strings are cast unchanged.
            return Arrays.stream(elements).map(clazz::cast).collect(Collectors.toList());
        }
    }

    /**
     * getDate declares ParseException, and the search ends at the first non-null value, which is
     * handed to SoapRequestUtils.toDate.
     */
    public static Date getDate(final Map<String, ?> map, final String... ids) throws ParseException {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toDate(value);
            }
        }
        return null;
    }

    /**
     * As in getString, the first non-null value decides, and its SoapRequestUtils conversion is
     * returned as it is.
     */
    public static Long getLong(final Map<String, ?> map, final String... ids) {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toLong(value);
            }
        }
        return null;
    }

    public static Integer getInteger(final Map<String, ?> map, final String... ids) {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toInteger(value);
            }
        }
        return null;
    }

    /**
     * Unlike getBooleanOrNull, a missing map or value yields FALSE instead of null.
     */
    @NotNull
    public static Boolean getBoolean(final Map<String, ?> map, final String... ids) {
        if (map == null) {
            return Boolean.FALSE;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toBoolean(value);
            }
        }
        return Boolean.FALSE;
    }

    public static Boolean getBooleanOrNull(final Map<String, ?> map, final String... ids) {
        if (map == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value != null) {
                return SoapRequestUtils.toBoolean(value);
            }
        }
        return null;
    }

    /**
     * Unboxes getBoolean's result for a single key.
     */
    public static boolean isTrue(final Map<String, ?> map, final String id) {
        return getBoolean(map, id);
    }

    /**
     * A collection is converted element by element. A string is split on commas, and each part is
     * trimmed and parsed, so "1, 2,3" gives [1, 2, 3]. A part that is not a number throws
     * NumberFormatException, and any other value type throws IllegalArgumentException.
     */
    public static List<Long> getLongList(final Map<String, ?> map, final String id) {
        if (map == null || id == null) {
            return Collections.emptyList();
        }
        final Object listValue = map.get(id);
        if (listValue == null) {
            return Collections.emptyList();
        }
        if (listValue instanceof Collection<?>) {
            Collection<?> listCollection = (Collection<?>) listValue;
            return listCollection.stream().map(SoapRequestUtils::toLong).collect(Collectors.toList());
        } else if (listValue instanceof String) {
            final String listString = (String) listValue;
            final String[] split = StringUtils.split(listString, ',');
            // A null split result is reported as IllegalArgumentException naming the key.
            if (split == null) {
                throw new IllegalArgumentException("Could not split string value in map with key '" + id + "'.");
            }
            return Arrays.stream(split)
                    .map(String::trim)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
        } else {
            throw new IllegalArgumentException("Unknown type for map parameter '" + id + "'. It is neither a string nor a list: " + listValue.getClass().getName());
        }
    }

    public static List<Integer> getIntegerList(final Map<String, ?> map, final String id) {
        if (map == null || id == null) {
            return Collections.emptyList();
        }
        final Object listValue = map.get(id);
        if (listValue == null) {
            return Collections.emptyList();
        }
        if (listValue instanceof Collection<?>) {
            Collection<?> listCollection = (Collection<?>) listValue;
            return listCollection.stream().map(SoapRequestUtils::toInteger).collect(Collectors.toList());
        } else if (listValue instanceof String) {
            final String listString = (String) listValue;
            final String[] split = StringUtils.split(listString, ',');
            if (split == null) {
                throw new IllegalArgumentException("Could not split string value in map with key '" + id + "'.");
            }
            // Unlike getLongList, parts are passed to Integer.valueOf without trimming, so each
            // one must be a plain number.
            return Arrays.stream(split)
                    .map(Integer::valueOf)
                    .collect(Collectors.toList());
        } else {
            throw new IllegalArgumentException("Unknown type for map parameter '" + id + "'. It is neither a string nor a list: " + listValue.getClass().getName());
        }
    }

    public static Set<Long> getLongSet(final Map<String, ?> map, final String id) {
        if (map == null || id == null) {
            return Collections.emptySet();
        }
        final Object listValue = map.get(id);
        if (listValue == null) {
            return Collections.emptySet();
        }
        if (listValue instanceof Collection<?>) {
            Collection<?> listCollection = (Collection<?>) listValue;
            return listCollection.stream().map(SoapRequestUtils::toLong).collect(Collectors.toSet());
        } else if (listValue instanceof String) {
            final String listString = (String) listValue;
            final String[] split = StringUtils.split(listString, ',');
            if (split == null) {
                throw new IllegalArgumentException("Could not split string value in map with key '" + id + "'.");
            }
            // Collecting into a set drops repeats, so "1,1,2" gives {1, 2}. Parts are not trimmed
            // here either.
            return Arrays.stream(split)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
        } else {
            throw new IllegalArgumentException("Unknown type for map parameter '" + id + "'. It is neither a string nor a list: " + listValue.getClass().getName());
        }
    }

    /**
     * Every value is read through getStringList, so a single value of an unsupported type makes
     * the whole call throw. An empty input gives a new mutable map.
     */
    public static Map<String, List<String>> toStringListMap(final Map<String, ?> map) {
        if (isMapEmpty(map)) {
            return new HashMap<>();
        }
        final Map<String, List<String>> listMap = new HashMap<>();
        for (String key : map.keySet()) {
            listMap.put(key, getStringList(map, key));
        }
        return listMap;
    }

    /**
     * The first key with a non-null value decides. Collections and arrays are converted element by
     * element with SoapRequestUtils.toStringOrNull, text is split on commas without trimming, and
     * anything else throws IllegalArgumentException. When no key is found, an immutable empty list
     * comes back.
     */
    public static List<String> getStringList(final Map<String, ?> map, final String... ids) {
        if (map == null || ids == null) {
            return Collections.emptyList();
        }
        for (String id : ids) {
            final Object listValue = map.get(id);
            if (listValue == null) {
                continue;
            }
            if (listValue instanceof Collection<?>) {
                Collection<?> listCollection = (Collection<?>) listValue;
                return listCollection.stream().map(SoapRequestUtils::toStringOrNull).collect(Collectors.toList());
            } else if (listValue instanceof Object[]) {
                Object[] objectArray = (Object[]) listValue;
                return Arrays.stream(objectArray).map(SoapRequestUtils::toStringOrNull).collect(Collectors.toList());
            } else if (listValue instanceof String) {
                final String listString = (String) listValue;
                final String[] split = StringUtils.split(listString, ',');
                if (split == null) {
                    throw new IllegalArgumentException("Could not split string value in map with key '" + id + "'.");
                }
                return Arrays.stream(split).collect(Collectors.toList());
            } else {
                throw new IllegalArgumentException("Unknown type for map parameter '" + id
                        + "'. It is neither a string nor a list: " + listValue.getClass().getName());
            }
        }
        return Collections.emptyList();
    }

    /**
     * A single map is wrapped as a one-element list with string keys, and a list is returned as
     * given without checking its elements. Text is parsed as JSON.
     */
    public static List<Map<String, Object>> getMapList(final Map<String, ?> map, final String... ids) {
        if (map == null || ids == null) {
            return Collections.emptyList();
        }
        for (String id : ids) {
            final Object value = map.get(id);
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                return Collections.singletonList(copyToStringKeyMap((Map<?, ?>) value));
            } else if (value instanceof List) {
                return (List<Map<String, Object>>) value;
            } else if (value instanceof String) {
                try {
                    JsonObject jsonNode = JsonParser.parse((String) value);
                    // A JSON object with an "array" member yields that array as a list of maps,
                    // and any other object becomes a one-element list. Any failure while parsing
                    // or converting is rethrown as IllegalArgumentException.
                    if (jsonNode.has("array")) {
                        return jsonNode.getArray("array").toMapList();
                    } else {
                        return Collections.singletonList(jsonNode.toMap());
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unknown type for map parameter '" + id
                            + "'. The string is not parsable as JSON data.", e);
                }
            } else {
                throw new IllegalArgumentException("Unknown type for map parameter '" + id
                        + "'. It is neither a map nor a list: " + value.getClass().getName());
            }
        }
        return Collections.emptyList();
    }

    /**
     * Collects one map per value of rem, expanding list values element by element. Items that are
     * not maps become immutable one-entry maps, with their text as key and null as value. For
     * values 5 and [{x=1}, "y"] the result holds {5=null}, {x=1} and {y=null}, in rem's iteration
     * order. A null rem throws NullPointerException.
     */
    public static List<Map<String, Object>> flattenToMapList(final Map<String, ?> rem) {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (Object value : rem.values()) {
            if (value instanceof Map) {
                list.add(copyToStringKeyMap((Map) value));
            } else if (value instanceof List) {
                for (Object listEntry : (List<?>) value) {
                    if (listEntry instanceof Map) {
                        list.add(copyToStringKeyMap((Map) listEntry));
                    } else {
                        list.add(Collections.singletonMap(String.valueOf(listEntry), null));
                    }
                }
            } else {
                list.add(Collections.singletonMap(String.valueOf(value), null));
            }
        }
        return list;
    }

    /**
     * The integer key's text is the name passed to parseNamedMap, so a list value under 3 becomes
     * {"3"=list}.
     */
    public static Map<String, Object> getMapByIntKey(Map<Integer, ?> dataMap, Integer key) {
        if (dataMap == null || key == null) {
            return null;
        }
        return parseNamedMap(key.toString(), dataMap.get(key));
    }

    @SafeVarargs
    public static <K> Map<String, Object> getMapByKeys(final Map<K, ?> dataMap, final K... ids) {
        if (dataMap == null || ids == null) {
            return null;
        }
        for (K id : ids) {
            final Object value = dataMap.get(id);
            if (value != null) {
                return parseNamedMap(id.toString(), value);
            }
        }
        return null;
    }

    /**
     * After parseNamedMap, each value is turned into its toString text, and null stays null. A
     * list value therefore becomes one entry under the key, holding the list's text.
     */
    public static Map<String, String> getStringMap(final Map<String, ?> dataMap, final String... ids) {
        if (dataMap == null || ids == null) {
            return null;
        }
        for (String id : ids) {
            final Object value = dataMap.get(id);
            if (value != null) {
                final Map<String, Object> namedmap = parseNamedMap(id, value);
                final Map<String, String> newMap = new HashMap<>();
                if (CollectionUtils.isMapNotEmpty(namedmap)) {
                    namedmap.forEach(
                            (key, v) -> newMap.put(key, Objects.toString(v, null)));
                }
                return newMap;
            }
        }
        return null;
    }

    /**
     * Each listed key must hold equal values in both maps. Numbers compare by longValue, so
     * Integer 5 equals Long 5, and 5.7 also equals 5. A key missing from both maps matches, and an
     * empty key list gives true.
     */
    public static boolean keysMatch(@NotNull Map<String, Object> firstMap, @NotNull Map<String, Object> secondMap,
                                    @NotNull List<String> keyNames) {
        Objects.requireNonNull(firstMap, "Cannot match maps. Given firstMap must not be null.");
        Objects.requireNonNull(secondMap, "Cannot match maps. Given secondMap must not be null.");
        Objects.requireNonNull(keyNames, "Cannot match maps. Given keyNames must not be null.");
        return keyNames.stream()
                .allMatch(keyName -> {
                    final Object v1 = firstMap.get(keyName);
                    final Object v2 = secondMap.get(keyName);
                    // numbers are compared by their long value
                    return Objects.equals(
                            v1 instanceof Number ? ((Number) v1).longValue() : v1,
                            v2 instanceof Number ? ((Number) v2).longValue() : v2
                    );
                });
    }

    /**
     * Values become their toString text and nulls stay null. A null map gives null rather than an
     * empty map.
     */
    public static Map<String, String> toStringMap(Map<String, ?> map) {
        if (map == null) {
            return null;
        }
        Map<String, String> newMap = new HashMap<>();
        map.forEach((k, v) -> newMap.put(k, Objects.toString(v, null)));
        return newMap;
    }

    /**
     * Maps are copied with string keys, and lists are wrapped under id. Text is parsed as JSON: an
     * "array" member is wrapped under id as a list, and any other object becomes its map. Other
     * types, and text that fails to parse or convert, throw IllegalArgumentException naming id.
     */
    private static Map<String, Object> parseNamedMap(String id, Object namedValue) {
        if (namedValue == null) {
            return null;
        }
        if (namedValue instanceof Map) {
            return copyToStringKeyMap((Map<?, ?>) namedValue);
        } else if (namedValue instanceof List) {
            return Collections.singletonMap(id, namedValue);
        } else if (namedValue instanceof String) {
            try {
                final JsonObject json = JsonParser.parse((String) namedValue);
                if (json.has("array")) {
                    return Collections.singletonMap(id, json.getArray("array").toList());
                } else {
                    return json.toMap();
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Unknown type for map parameter '" + id
                        + "'. The string is not parsable as JSON data.", e);
            }
        } else {
            throw new IllegalArgumentException("Unknown type for map parameter '" + id
                    + "'. It is neither a map nor a list: " + namedValue.getClass().getName());
        }
    }

    /**
     * Keys are converted with String.valueOf, so keys 1 and "1" collapse into one entry, with the
     * later one in iteration order winning. The result is a new HashMap, so adding or removing
     * entries leaves the source map alone.
     */
    private static Map<String, Object> copyToStringKeyMap(final Map<?, ?> namedmap) {
        final Map<String, Object> result = new HashMap();
        for (Map.Entry<?, ?> mapEntry : namedmap.entrySet()) {
            result.put(String.valueOf(mapEntry.getKey()), mapEntry.getValue());
        }
        return result;
    }

    /**
     * Checks the exact runtime type, so an Integer or a numeric string under the key gives false.
     */
    public static <K> boolean hasLongValue(final Map<K, ?> map, final K id) {
        if (map == null) {
            return false;
        } else {
            return map.get(id) instanceof Long;
        }
    }

    public static <K> boolean hasIntegerValue(final Map<K, ?> map, final K id) {
        if (map == null) {
            return false;
        } else {
            return map.get(id) instanceof Integer;
        }
    }

    /**
     * Empties the map in place and returns null in every case, so assigning the result also drops
     * the caller's reference.
     */
    public static <K, V, M extends Map<K, V>> M clearMap(final M map) {
        if (map != null) {
            map.clear();
        }
        return null;
    }

    /**
     * Hands each value to the consumer before clearing. With a null consumer the map is still
     * cleared, and null is returned either way.
     */
    public static <K, V, M extends Map<K, V>> M drainMap(final M map, final Consumer<V> valueConsumer) {
        if (map != null && valueConsumer != null) {
            map.values().forEach(valueConsumer);
        }
        return clearMap(map);
    }

    public static boolean isMapEmpty(final Map<?, ?> map) {
        return CollectionUtils.isMapNullOrEmpty(map);
    }

    public static boolean isMapNotEmpty(final Map<?, ?> map) {
        return !isMapEmpty(map);
    }

    /**
     * A key mapped to null counts as absent in either map.
     */
    public static <K> boolean bothHaveValue(final Map<K, ?> firstMap, final Map<K, ?> secondMap, final K id) {
        if (firstMap == null || secondMap == null) {
            return false;
        }
        return firstMap.get(id) != null && secondMap.get(id) != null;
    }

    /**
     * Unlike bothHaveValue, a key present with a null value counts, since containsKey is used. A
     * null key gives false without any lookup.
     */
    public static <K, V> boolean hasKey(final Map<K, V> map, final K key) {
        if (map == null || key == null) {
            return false;
        } else {
            return map.containsKey(key);
        }
    }

    /**
     * On a shared key, map2's value wins. Both inputs are left unchanged, and either may be null,
     * which gives a copy of the other.
     */
    public static <K, V> Map<K, V> mergeMaps(final Map<K, V> map1, final Map<K, V> map2) {
        final Map<K, V> mergedMaps = new HashMap<>();
        if (map1 != null) {
            mergedMaps.putAll(map1);
        }
        if (map2 != null) {
            mergedMaps.putAll(map2);
        }
        return mergedMaps;
    }

    @NotNull
    public static <K> Map<K, Object> getOrCreateSubMap(final Map<K, Object> map, final K id) {
        final Object value = map.get(id);
        if (value == null) {
            final Map<K, Object> subMap = new HashMap<>();
            map.put(id, subMap);
            return subMap;
        } else {
            if (value instanceof Map) {
                return (Map<K, Object>) value;
            } else {
                throw new IllegalArgumentException("Cannot access map due to the value in map with key '" + id + "'. i not of type map.");
            }
        }
    }

    /**
     * Builds a map from two arrays, pairing keys and values by their index.
     */
    public static <K, V> Map<K, V> zipToMap(@NotNull K[] keys, @NotNull V[] values) {
        Objects.requireNonNull(keys, "Cannot create map from arrays. No key array provided.");
        Objects.requireNonNull(values, "Cannot create map from arrays. No value array provided.");
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Array with keys and array"
                    + " with values must have the same length to create and fill map.");
        }

        // With duplicate keys the later index wins, so the map can hold fewer entries than the
        // arrays.
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < keys.length; ++i) {
            map.put(keys[i], values[i]);
        }

        return map;
    }

    /**
     * Returns the same map instance, so put calls can be chained.
     */
    public static <K, V> Map<K, V> putAndReturn(Map<K, V> map, K key, V value) {
        map.put(key, value);
        return map;
    }

    public static <K, V> Map<K, V> newMapOf(K key, V value) {
        return newMapOf(key, value, HashMap::new);
    }

    /**
     * The supplier chooses the map type; the form without a supplier uses HashMap.
     */
    public static <K, V> Map<K, V> newMapOf(K key, V value, Supplier<Map<K, V>> mapSupplier) {
        Map<K, V> map = mapSupplier.get();
        map.put(key, value);
        return map;
    }

}
