package seltato;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The type AnnotatedFieldFinder.
 */
public class AnnotatedFieldFinder {

    /**
     * Gets annotated fields.
     *
     * @param <T>
     *            the type parameter
     * @param type
     *            the type
     * @return the annotated fields
     */
    public static <T> List<Field> getAnnotatedFields(Class<T> type) {
        // Returns only fields declared directly on type, of any visibility; superclass fields are
        // not included, and the order is whatever reflection returns.
        return Arrays.stream(type.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Injectable.class))
                .collect(Collectors.toList());
    }
}
