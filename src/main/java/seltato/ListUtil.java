package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Null-safe helpers for lists.
 */
public final class ListUtil {

    /**
     * This class is not instantiable; it holds static helpers only.
     */
    private ListUtil() {
    }

    /**
     * True for null and for an empty list.
     */
    public static boolean isEmpty(@Nullable Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(@Nullable Collection<?> list) {
        return !isEmpty(list);
    }

    /**
     * Joins the elements with the separator, in iteration order. A null element is written as
     * "null"; a null or empty collection gives "".
     */
    public static String join(@Nullable Collection<String> values, String separator) {
        if (values == null) {
            return "";
        }
        return String.join(separator, values);
    }

    /**
     * A new, modifiable list holding the given elements.
     */
    @SafeVarargs
    public static <T> List<T> newList(T... elements) {
        // The elements are copied into an ArrayList because Arrays.asList is fixed-size and backed
        // by the varargs array. The result can grow and is independent of that array.
        return new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * The first element, or null for a null or empty list.
     */
    public static <T> @Nullable T first(@Nullable List<T> list) {
        // A null element at index 0 also gives null, the same as an empty list.
        return isEmpty(list) ? null : list.get(0);
    }

    /**
     * A new list with the elements of the first list followed by those of the second. A null list
     * counts as empty.
     */
    public static <T> List<T> concat(@Nullable List<? extends T> a, @Nullable List<? extends T> b) {
        // This is always a new list, even when both inputs are null, so the caller may change it
        // freely.
        List<T> result = new ArrayList<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.addAll(b);
        }
        return result;
    }
}
