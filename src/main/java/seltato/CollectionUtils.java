/*
 * Static, stateless helpers for building, testing, combining and copying collections, most of
 * which treat a null input as empty instead of failing. Several return fresh mutable copies, while
 * a few return shared immutable empties or views, so callers must check which kind they get before
 * changing the result. Two factories wrap an ArrayList or HashSet so that string lookups ignore
 * case. Some helpers build on others: the null checks, sizing and concatenation helpers are reused
 * by the union, sorting, merging and clearing helpers.
 */
package seltato;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollectionUtils
{
    /**
     * Copies the list into an ArrayList subclass where only contains ignores case. indexOf, remove
     * and equals still compare exactly. A null list gives an empty mutable list.
     */
    public static List<String> caseInsensitiveList(final List<String> list)
    {
        final List<String> result = new ArrayList<String>()
        {
            private static final long serialVersionUID = -2027139787320366136L;

            @SuppressWarnings("unchecked")
            @Override
            public boolean contains(final Object o)
            {
                // The exact class test makes null and every non-String argument return false.
                if (o == null || o.getClass() != String.class)
                {
                    return false;
                }

                final String other = (String) o;
                for (final String mine : this)
                {
                    if (other.equalsIgnoreCase(mine))
                    {
                        return true;
                    }
                }

                return false;
            }
        };

        if (list != null)
        {
            result.addAll(list);
        }

        return result;
    }

    /**
     * Stores each item lower-cased, so iterating yields the lower-case forms, and contains and
     * remove match any casing. Items must be non-null, because add calls toLowerCase on them.
     */
    public static Set<String> caseInsensitiveSet(final List<String> list)
    {
        final Set<String> result = new HashSet<String>()
        {
            private static final long serialVersionUID = -2456106730476639572L;

            @Override public boolean add(final String s)
            {
                return super.add(s.toLowerCase());
            }

            @Override
            public boolean remove(final Object o)
            {
                // String.valueOf turns a null argument into the text "null", so remove(null) would
                // remove an element equal to that text.
                return super.remove(String.valueOf(o).toLowerCase());
            }

            @Override
            public boolean contains(final Object o)
            {
                if (o == null || o.getClass() != String.class)
                {
                    return false;
                }

                return super.contains(((String) o).toLowerCase());
            }
        };

        if (list != null)
        {
            for (final String item : list)
            {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Elements are rendered with toString and joined in iteration order, so [1, 2] with "," gives
     * "1,2". A null element throws NullPointerException.
     */
    public static String join(final Collection<?> list, final String delimiter)
    {
        if (CollectionUtils.isNullOrEmpty(list))
        {
            return "";
        }

        return list.stream().map(Object::toString).collect(Collectors.joining(delimiter));
    }

    /**
     * The array's component type is the runtime class of the first element, so every element must
     * be an instance of that class or toArray throws ArrayStoreException. A null or empty list
     * gives null, not an empty array.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(final List<T> list)
    {
        if (isNullOrEmpty(list))
        {
            return null;
        }
        return list.toArray((T[]) Array.newInstance(list.get(0).getClass(), 0));
    }

    /**
     * Returns a mutable copy detached from the array. A null array gives an immutable empty list.
     */
    public static <T> List<T> asList(final T[] array)
    {
        if (array == null)
        {
            return Collections.emptyList();
        }
        
        final List<T> list = new ArrayList<T>(array.length);
        Collections.addAll(list, array);
        return list;
    }

    /**
     * Half-open and order-independent: range(5, 2) and range(2, 5) both give [2, 3, 4], and equal
     * bounds give an empty list.
     */
    public static List<Integer> range(final int a, final int b)
    {
        final int begin = Math.min(a, b);
        final int end = Math.max(a, b);
        final List<Integer> result = new ArrayList<>(end - begin);
        for (int i = begin; i < end; i++)
        {
            result.add(i);
        }
        return result;
    }

    public static List<Integer> singleton(final int singleton)
    {
        return Collections.singletonList(singleton);
    }

    /**
     * Only an explicit null array gives the empty list. A call with no arguments passes an empty
     * array and also ends up empty.
     */
    @SafeVarargs
    @NotNull
    public static <T> List<T> newList(final T... items)
    {
        if (items == null)
        {
            return new ArrayList<>();
        }
        else
        {
            final List<T> list = new ArrayList<>(items.length);
            Collections.addAll(list, items);
            return list;
        }
    }

    /**
     * Arrays.asList wraps the varargs array without copying it, so later writes to a
     * caller-supplied array show through. A null array makes Arrays.asList throw.
     */
    @SafeVarargs
    @NotNull
    public static <T> List<T> immutableList(final T... items)
    {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    @SafeVarargs
    @NotNull
    public static <T> Set<T> newSet(final T... items)
    {
        if (items == null)
        {
            return new HashSet<>();
        }
        else
        {
            final Set<T> set = new HashSet<>(items.length);
            Collections.addAll(set, items);
            return set;
        }
    }

    /**
     * Unlike immutableList, this copies the items into a new set first, so a null array gives an
     * empty set.
     */
    @SafeVarargs
    @NotNull
    public static <T> Set<T> immutableSet(final T... items)
    {
        return Collections.unmodifiableSet(newSet(items));
    }
    
    /**
     * Always returns null, so callers can clear and drop a field in one statement: field =
     * clear(field).
     */
    @Nullable
    public static <C extends Collection<?>> C clear(final C collection)
    {
        if (collection != null)
        {
            collection.clear();
        }
        return null;
    }
    
    /**
     * Runs the action on each non-null element in stream order, then clears the collection and
     * returns null. The collection is still cleared when the action is null.
     */
    @Nullable
    public static <T, C extends Collection<T>> C forEachNonNullThenClear(final C collection, final Consumer<T> action)
    {
        if (collection != null && action != null)
        {
            collection.stream().filter(Objects::nonNull).forEach(action);
        }
        
        return clear(collection);
    }
    
    public static <T> boolean isNullOrEmpty(final Collection<?> list)
    {
        if (list == null)
        {
            return true;
        }
        return list.isEmpty();
    }

    /** Same as {@link #isNullOrEmpty(Collection)}. */
    public static boolean isEmpty(final Collection<?> list)
    {
        return isNullOrEmpty(list);
    }

    /** True for a null map or one without entries. */
    public static boolean isEmpty(final Map<?, ?> map)
    {
        return map == null || map.isEmpty();
    }

    /**
     * The strings of the list, each normalized by {@link StringUtils#normalize(String)}, in their
     * order; null gives an empty list.
     */
    public static List<String> normalizeAll(final List<String> list)
    {
        final List<String> result = new ArrayList<>();
        if (list != null)
        {
            for (final String s : list)
            {
                result.add(StringUtils.normalize(s));
            }
        }
        return result;
    }

    public static <T> boolean isNotEmpty(final Collection<?> list)
    {
        return !isNullOrEmpty(list);
    }

    public static <K, V> boolean isMapNullOrEmpty(final Map<K, V> map)
    {
        if (map == null)
        {
            return true;
        }
        return map.isEmpty();
    }

    public static <K, V> boolean isMapNotEmpty(final Map<K, V> map)
    {
        return !isMapNullOrEmpty(map);
    }


    public static <T> int sizeOf(final Collection<T> collection)
    {
        return (collection == null) ? 0 : collection.size();
    }

    /**
     * Two null lists give the immutable empty list. Any other case returns a new ArrayList that
     * keeps duplicates, with a's items before b's.
     */
    @NotNull
    public static <T> List<T> concat(final List<T> a, final List<T> b)
    {
        if ((a == null) && (b == null))
        {
            return Collections.emptyList();
        }

        final List<T> result = new ArrayList<>(sizeOf(a) + sizeOf(b));
        if (a != null && (!a.isEmpty()))
        {
            for (final T item : a)
            {
                result.add(item);
            }
        }
        if (b != null && (!b.isEmpty()))
        {
            for (final T item : b)
            {
                result.add(item);
            }
        }
        return result;
    }

    @NotNull
    public static <T> List<T> concatSorted(final List<T> a, final List<T> b, final Comparator<T> comparator)
    {
        final List<T> result = concat(a, b);
        if (comparator != null)
        {
            result.sort(comparator);
        }
        return result;
    }

    /**
     * With a key function, the first element seen for each key wins, scanning a then b, and the
     * LinkedHashMap keeps that first-seen order. For example, a=[x(k1)] and b=[y(k1), z(k2)] gives
     * [x, z]. In this branch a and b must both be non-null, because it streams them directly.
     */
    @NotNull
    public static <T, K> List<T> mergeByKey(final List<T> a, final List<T> b, final Function<T, K> keyFn, final Comparator<T> comparator)
    {
        final int maxSize = sizeOf(a) + sizeOf(b);
        final List<T> result;

        if (keyFn != null)
        {
            result = new ArrayList<>(Stream.concat(a.stream(), b.stream()).collect(Collectors.toMap(keyFn, Function.identity(), (v1, v2) -> v1, () -> new LinkedHashMap<>(maxSize))).values());
        }
        else
        {
            result = concat(a, b);
        }
        if (comparator != null)
        {
            result.sort(comparator);
        }
        return result;
    }

    /**
     * The direction is source first, target second: the items of a are appended to b.
     */
    public static <T> void addAllTo(final List<T> a, final List<T> b)
    {
        if ((a != null) && (b != null))
        {
            b.addAll(a);
        }
    }

    /**
     * Keeps, in a's order and with a's duplicates, each element of a for which some element of b
     * satisfies predicate(elementOfA, elementOfB). This costs up to |a|·|b| predicate calls.
     */
    @NotNull
    public static <T> List<T> filterByPredicate(final List<T> a, final List<T> b, final BiPredicate<T, T> predicate) {
        if (a == null || b == null) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>();
        a.forEach(pa -> {
            if (b.stream().anyMatch(pb -> predicate.test(pa, pb))) {
                result.add(pa);
            }
        });

        return result;
    }

    /**
     * Returns a new HashSet of a's elements that are not in b. A null b removes nothing, and a
     * null a gives the immutable empty set.
     */
    @NotNull
    public static <T> Set<T> difference(final Set<T> a, final Set<T> b)
    {
        if (a == null)
        {
            return Collections.emptySet();
        }

        if (b == null)
        {
            return new HashSet<>(a);
        }

        final Set<T> result = new HashSet<>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * Returns a new HashSet holding the elements of both sets. Only when both are null is the
     * result the immutable empty set.
     */
    @NotNull
    public static <T> Set<T> union(final Set<T> a, final Set<T> b)
    {
        if (a == null && b == null)
        {
            return Collections.emptySet();
        }

        final Set<T> result = new HashSet<>(sizeOf(a) + sizeOf(b));
        if (a != null && (!a.isEmpty()))
        {
            for (final T item : a)
            {
                result.add(item);
            }
        }
        if (b != null && (!b.isEmpty()))
        {
            for (final T item : b)
            {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Lists use get(0). Other collections return the iterator's first element, which for a
     * hash-based set follows no defined order.
     */
    @Nullable
    public static <T> T first(final Collection<T> list)
    {
        if ((list == null) || list.isEmpty())
        {
            return null;
        }

        if (list instanceof List<?>)
        {
            return ((List<T>) list).get(0);
        }
        else
        {
            return list.iterator().next();
        }
    }

    /**
     * A non-null list is returned as the same instance, not a copy.
     */
    @NotNull
    public static <T> List<T> nullToEmptyList(final List<T> list)
    {
        if (list == null)
        {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Fills HashSets of up to `length` distinct elements in iteration order. For example,
     * [1,2,3,4,5] with length 2 gives {1,2}, {3,4}, {5}. Duplicates collapse, so [1,1,2] with
     * length 2 gives one set {1,2}, and only the last set can be smaller than `length`.
     */
    public static <T> List<Set<T>> partition(final Collection<T> src, final int length) {
        if (src == null || length <= 0) {
            return Collections.emptyList();
        }

        List<Set<T>> list = new ArrayList<>();
        Set<T> subsrc = new HashSet<>();

        for (T obj : src) {
            subsrc.add(obj);

            if (subsrc.size() == length) {
                list.add(subsrc);
                subsrc = new HashSet<>();
            }
        }

        if (!subsrc.isEmpty()) {
            list.add(subsrc);
        }

        return list;
    }
    
    /**
     * Basically cloning the input {@link Map} using the specified {@link Supplier}s but copying {@link List} entries into new {@link List}s instead of keeping references
     */
    public static <K, T> Map<K, List<T>> copyMapWith(final Map<K, List<T>> map, final Supplier<Map<K, List<T>>> mapSupplier, final Supplier<List<T>> listSupplier) {
        // A null map gives a plain HashMap even when a map supplier is given.
        if (map == null)
            return new HashMap<>();
        
        final Map<K, List<T>> res = (mapSupplier != null) ? mapSupplier.get() : new HashMap<>();
        
        map.forEach((k, v) -> {
            // Null list values are kept as null mappings and are not turned into empty lists.
            if (v == null)
                res.put(k, null);
            else {
                final List<T> copy = (listSupplier != null) ? listSupplier.get() : new ArrayList<>();
                // Only the lists are new; the elements inside them are the same references as in
                // the source.
                copy.addAll(v);
                res.put(k, copy);
            }
        });
        
        return res;
    }
    
    public static <K, T> Map<K, List<T>> copyMap(final Map<K, List<T>> map) {
        return copyMapWith(map, HashMap::new, ArrayList::new);
    }
}
