package seltato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Converts business objects to maps of their attributes and back, as the configuration export and
 * import exchange them (keys are the lower-case attribute names).
 */
public final class BoMapConverter {

    private BoMapConverter() {
    }

    /**
     * @see BusinessLogic#boListToMaps(List, boolean, boolean)
     */
    @NotNull
    public static <B extends Entity> List<Map<String, Object>> boListToMaps(@NotNull List<B> boList, boolean skipNulls,
                                                                           boolean skipByteArrays) {
        // Delegates unchanged to BusinessLogic.
        return BusinessLogic.boListToMaps(boList, skipNulls, skipByteArrays);
    }

    /**
     * @see BusinessLogic#boToMap(Entity, String[], boolean, boolean)
     */
    public static Map<String, Object> boToMap(@NotNull Entity bo, @NotNull String[] attributeNames, boolean skipNulls,
                                              boolean skipByteArrays) {
        return BusinessLogic.boToMap(bo, attributeNames, skipNulls, skipByteArrays);
    }

    /**
     * @see BusinessLogic#mapToBo(Map, Entity)
     */
    public static <T extends Entity> T mapToBo(@NotNull Map<String, Object> map, @NotNull T bo) throws AnnotationFieldException {
        return BusinessLogic.mapToBo(map, bo);
    }

    /**
     * As {@link #mapToBo(Map, Entity)}; the attributes that {@code attributeKinds} names with
     * {@link StringUtils#BINARY_CONTENT} arrive as Base64 text and are decoded to bytes.
     */
    public static <T extends Entity> T mapToBo(@NotNull Map<String, Object> map, @NotNull T bo,
                                               Map<String, String> attributeKinds) throws AnnotationFieldException {
        // The conversion works on a copy, so the caller's map keeps the Base64 text.
        Map<String, Object> values = new HashMap<>(map);
        if (attributeKinds != null) {
            for (Map.Entry<String, String> kind : attributeKinds.entrySet()) {
                // The keys of attributeKinds are looked up as they stand, so they must match the
                // map's lower-case keys.
                Object value = values.get(kind.getKey());
                // Only String values are decoded. Values that are already bytes, or null, pass
                // through unchanged.
                if (StringUtils.BINARY_CONTENT.equals(kind.getValue()) && value instanceof String) {
                    values.put(kind.getKey(), Base64Codec.decode((String) value));
                }
            }
        }
        return BusinessLogic.mapToBo(values, bo);
    }

    /**
     * @see BusinessLogic#mapListToBos(List, Supplier)
     */
    @NotNull
    public static <B extends Entity> List<B> mapListToBos(@NotNull List<Map<String, Object>> mapList,
                                                          @NotNull Supplier<B> createBO) throws AnnotationFieldException {
        return BusinessLogic.mapListToBos(mapList, createBO);
    }

    /**
     * Marks the attributes that the imported values left unset, so that storing the object
     * writes them as null instead of keeping the stored values: an import replaces the whole row.
     */
    public static <T extends Entity> void initMissingAttributes(@NotNull T bo) {
        // The attribute map is keyed in lower case, so the defined names are lowered before the
        // lookup.
        Map<String, Object> set = BusinessLogic.getMapOfAttributes(bo);
        List<String> unset = new ArrayList<>();
        for (String name : bo.defAttributes()) {
            // An attribute whose value is null counts as unset, the same as one that is missing.
            if (set.get(name.toLowerCase()) == null) {
                unset.add(name);
            }
        }
        // When every attribute is set, the array is empty and the stored values are overwritten by
        // the imported ones.
        bo.setUpdateNullAttributes(unset.toArray(new String[0]));
    }
}
