package seltato;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map of result entries by values inside the entries: each entry is itself a map,
 * and the keys are compared by the values of these entries under the sort keys, the first sort key first.
 * Missing values sort first; values of one type that are comparable are compared as such, others by
 * their texts. Keys whose entries are equal keep the order of the keys themselves.
 */
public class SortComparator implements Comparator<String> {

	private final Map<String, ?> entries;
	private final String[] sortKeys;

	public SortComparator(Map<String, ?> entries, String[] sortKeys) {
		this.entries = entries;
		// A null list of sort keys orders by the keys alone.
		this.sortKeys = sortKeys == null ? new String[0] : sortKeys;
	}

	@Override
	public int compare(String key1, String key2) {
		for (String sortKey : sortKeys) {
			int result = compareValues(valueOf(key1, sortKey), valueOf(key2, sortKey));
			if (result != 0) {
				return result;
			}
		}
		// On a tie over all sort keys, the keys themselves decide, with a null key first, so only
		// equal keys compare as 0.
		if (key1 == null || key2 == null) {
			return key1 == null ? (key2 == null ? 0 : -1) : 1;
		}
		return key1.compareTo(key2);
	}

	private Object valueOf(String entryKey, String sortKey) {
		Object entry = entries.get(entryKey);
		// An entry that is missing or is not a map counts as having no value, and so sorts first.
		return entry instanceof Map ? ((Map<?, ?>) entry).get(sortKey) : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		// Both values must be of v1's class or a subclass of it. Otherwise they compare as
		// case-insensitive texts, e.g. Integer 10 and Long 9 give "10" before "9".
		if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return String.valueOf(v1).compareToIgnoreCase(String.valueOf(v2));
	}
}
