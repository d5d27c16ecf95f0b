/*
 * Turns maps, collections, arrays and plain values into JSON text by recursion. The toJson
 * overloads enter mapToJson or collectionToJson at level 0. Each value is then handled by its
 * type: maps and collections recurse, byte arrays and BinaryData become Base64 strings, primitive
 * arrays are boxed by unwrapArray, numbers and booleans are written bare, dates become epoch
 * milliseconds, and anything else is quoted and escaped by escapeJson. A second path,
 * toJsonFormatted with collectionToJsonFormatted, sorts map keys, writes compact output and
 * formats numbers with a DecimalFormat looked up by the enclosing entry's key. Every method is
 * static and no state is shared.
 */
package seltato;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The JSON formatter.
 */
public class JsonFormatter {

	// ===========================================================
	// LEVEL 1 FUNCTIONS
	// ===========================================================
	

	public static String toJson(Collection<?> c) {
		// Defaults to pretty output, but collectionToJson itself never adds line breaks; pretty
		// only affects maps nested inside the collection.
		Boolean pretty = true;
		return collectionToJson(c, 0, "", pretty, false).toString();
	}
	
	/**
	 * The collection as one line of JSON, e.g. for a value put into a page template.
	 */
	public static String toJsonValue(Collection<?> c) {
		// With pretty false, nested maps also get no line breaks or indentation, which keeps the
		// result on one line.
		return toJson(c, false);
	}

	public static String toJson(Collection<?> c, boolean pretty) {
		return collectionToJson(c, 0, "", pretty, false).toString();
	}

	public static String toJson(Map<?, ?> map) {
		// Map output defaults to pretty, with standard Base64 for binary values.
		return mapToJson(map, 0, true, false);
	}

	public static String toJson(Map<?, ?> map, boolean pretty) {
		return mapToJson(map, 0, pretty, false);
	}

	/**
	 * Only this overload exposes urlSafe, which switches byte[] and BinaryData values to
	 * base64UrlEncode.
	 */
	public static String toJson(Map<String, ?> map, boolean pretty, boolean urlSafe) {
		return mapToJson(map, 0, pretty, urlSafe);
	}

	// ===========================================================
	// LEVEL 2 FUNCTIONS
	// ===========================================================

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String mapToJson(Map map, int level, boolean pretty, boolean urlSafe) {

		// Nothing to format for a null map.
		if (null == map) {
			// Only a top-level null map reaches this, because nested null values are written as
			// null before any recursion; the result is an empty string rather than the JSON
			// literal null.
			return "";
		}

		StringBuilder sb = new StringBuilder();
		String tabs = "";

		// Four spaces per level, so level 2 gives eight spaces; the indent is discarded again when
		// output is not pretty.
		for (int i = 0; i < level; i++) {
			tabs += "    ";
		}

		if (!pretty) {
			tabs = "";
		}

		if (pretty) {
			sb.append("{\r\n");
		} else {
			sb.append("{");
		}

		Iterator iter = map.keySet().iterator();

		while (iter.hasNext()) {
			Object o = iter.next();
			Object val = map.get(o);
			// Keys of any type are written as their String.valueOf text, so a null key appears as
			// "null".
			String keyText = String.valueOf(o);

			sb.append(tabs).append("\"").append(escapeJson(keyText)).append("\":");

			if (val == null) {
				sb.append("null");
			} else if (val instanceof java.util.Map) {
				// A nested map goes one level deeper, and its opening brace follows the colon
				// directly.
				sb.append(mapToJson((java.util.Map) val, level + 1, pretty, urlSafe));

			} else if (val instanceof java.util.Collection) {
				// The collection gets this map's level and tabs; collectionToJson puts tabs only
				// before nested maps, collections and arrays, never before scalar elements.
				sb.append(collectionToJson((java.util.Collection) val, level, tabs, pretty, urlSafe));

			} else if (val instanceof byte[]) {
				// The byte[] and char[] checks must come before the isArray check, because
				// unwrapArray has no case for them and the cast to Object[] would then fail.
				if (urlSafe) {
					sb.append("\"").append(base64UrlEncode((byte[]) val)).append("\"");
				} else {
					sb.append("\"").append(Base64Codec.encode((byte[]) val)).append("\"");
				}
			} else if (val instanceof char[]) {
				sb.append("\"").append(escapeJson(new String((char[]) val))).append("\"");				

			} else if (val.getClass().isArray()) {
				// Other primitive arrays are boxed first so that Arrays.asList sees their
				// elements; for example int[]{1,2} becomes Integer[]{1,2} and is written as [1,2].
				sb.append(collectionToJson(java.util.Arrays.asList((Object[]) unwrapArray(val)), level, tabs, pretty, urlSafe));

			} else if (val instanceof java.lang.Number || val instanceof java.lang.Boolean) {
				sb.append(val);
			} else if (val instanceof java.util.Date) {
				// A date becomes an unquoted number of milliseconds since the epoch.
				sb.append(((java.util.Date) val).getTime());
			} else if (val instanceof BinaryData) {
				BinaryData bData = (BinaryData) val;
				if (urlSafe) {
					sb.append("\"").append(base64UrlEncode(bData.getBytes())).append("\"");
				} else {
					sb.append("\"").append(Base64Codec.encode(bData.getBytes())).append("\"");
				}
			} else {
				// Any other object, for example an enum, is written as its quoted and escaped
				// String.valueOf text.
				sb.append("\"").append(escapeJson(String.valueOf(val))).append("\"");
			}

			// A separator is written only between entries, so there is never a trailing comma.
			if (iter.hasNext()) {
				if (pretty) {
					sb.append(",\r\n");
				} else {
					sb.append(",");
				}
			}
		}

		if (pretty) {
			// The closing brace uses the same indent as this map's entries.
			sb.append("\r\n" + tabs + "}");
		} else {
			sb.append("}");
		}

		return sb.toString();
	}

	/**
	 * Returns the builder rather than a string so that callers can append it directly. Elements
	 * are separated by bare commas with no line breaks, whatever pretty is.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static StringBuilder collectionToJson(Collection c, int level, String tabs, boolean pretty, boolean urlSafe) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator iter = c.iterator();

		while (iter.hasNext()) {
			Object val = iter.next();

			if (val == null) {
				sb.append("null");
			} else if (val instanceof java.util.Map) {
				// Maps inside a collection are one level deeper than the collection.
				String jsonOfMap = mapToJson((java.util.Map) val, level + 1, pretty, urlSafe);
				sb.append(tabs).append(jsonOfMap);

			} else if (val instanceof java.util.Collection) {
				// The level grows with depth, but the tabs string is passed unchanged, so the
				// prefix does not.
				StringBuilder jsonCollection = collectionToJson((java.util.Collection) val, level + 1, tabs, pretty, urlSafe);
				sb.append(tabs).append(jsonCollection);

			} else if (val instanceof byte[]) {
				if (urlSafe) {
					sb.append("\"").append(base64UrlEncode((byte[]) val)).append("\"");
				} else {
					sb.append("\"").append(Base64Codec.encode((byte[]) val)).append("\"");
				}
			} else if (val instanceof char[]) {
				sb.append("\"").append(escapeJson(new String((char[]) val))).append("\"");				
			} else if (val.getClass().isArray()) {
				StringBuilder jsonArray = collectionToJson(java.util.Arrays.asList((Object[]) unwrapArray(val)), level + 1, tabs, pretty, urlSafe);
				sb.append(tabs).append(jsonArray);

			} else if (val instanceof java.lang.Number || val instanceof java.lang.Boolean) {
				sb.append(val);
			} else if (val instanceof java.util.Date) {
				sb.append(((java.util.Date) val).getTime());
			} else if (val instanceof BinaryData) {
				BinaryData bData = (BinaryData) val;
				if (urlSafe) {
					sb.append("\"").append(base64UrlEncode(bData.getBytes())).append("\"");
				} else {
					sb.append("\"").append(Base64Codec.encode(bData.getBytes())).append("\"");
				}
			} else {
				sb.append("\"").append(escapeJson(String.valueOf(val))).append("\"");
			}

			if(iter.hasNext()) {
				sb.append(",");
			}
		}

		sb.append("]");

		return sb;
	}

	/**
	 * Boxes the six primitive array kinds int, short, long, boolean, float and double. Byte and
	 * char arrays are handled by the callers before this, and any other array, such as String[],
	 * is returned unchanged.
	 */
	private static Object unwrapArray(Object val) {

		if (val instanceof int[]) {
			int[] single = (int[]) val;
			Integer[] converted = new Integer[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;

		} else if (val instanceof short[]) {
			short[] single = (short[]) val;
			Short[] converted = new Short[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;

		} else if (val instanceof long[]) {
			long[] single = (long[]) val;
			Long[] converted = new Long[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;

		} else if (val instanceof boolean[]) {
			boolean[] single = (boolean[]) val;
			Boolean[] converted = new Boolean[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;

		} else if (val instanceof float[]) {
			float[] single = (float[]) val;
			Float[] converted = new Float[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;

		} else if (val instanceof double[]) {
			double[] single = (double[]) val;
			Double[] converted = new Double[single.length];

			for (int i = 0; i < single.length; i++) {
				converted[i] = single[i];
			}

			return converted;
		}

		return val;
	}

	// ===========================================================
	// LEVEL 3 FUNCTIONS
	// ===========================================================

	/**
	 * Escapes the string, i.e. replaces prohibited chars.
	 * 
	 * @param string the original string
	 * 
	 * @return the string with escaped characters
	 */
	private static String escapeJson(String string) {
		// A null string becomes empty, so a null key is written as "".
		if (string == null) {
			return "";
		}

		int len = string.length();
		StringBuilder sb = new StringBuilder(len);

		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);

			// Each named escape uses continue to skip the hex-escape check below.
			switch (c) {
			case '\"':
				sb.append("\\\"");
				continue;

			case '\\':
				sb.append("\\\\");
				continue;					

			case '\b':
				sb.append("\\b");
				continue;

			case '\f':
				sb.append("\\f");
				continue;

			case '\n':
				sb.append("\\n");
				continue;

			case '\r':
				sb.append("\\r");
				continue;

			case '\t':
				sb.append("\\t");
				continue;
			}

			if ((c >= '\0' && c <= '\u001f') || (c >= '\u007f' && c <= '\u009f') || (c >= '\u2000' && c <= '\u20ff')) {
				String s = Integer.toHexString(c);

				sb.append("\\u");

				int k = 0;

				while (k < 4 - s.length()) {
					sb.append('0');
					k++;
				}

				sb.append(s.toUpperCase());

			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Replaces '+' by '-' and '/' by '_' and removes padding character '='.
	 * 
	 * @param data the original data
	 * 
	 * @return the URL-safe Base64 string
	 */
	public static String base64UrlEncode(byte[] data) {
		// Trims one or two padding characters, then swaps the two characters that are not
		// URL-safe; an encoder result of "ab+/cw==" becomes "ab-_cw".
		String s = Base64Codec.encode(data);
		if (s.endsWith("==")) {
			s = s.substring(0, s.length() - 2);
		} else if (s.endsWith("=")) {
			s = s.substring(0, s.length() - 1);
		}
		s = s.replace('+', '-').replace('/', '_');
		return s;
	}

	// ===========================================================
	// Formatted JSON with sorted keys
	// ===========================================================

	@SuppressWarnings("rawtypes")
	public static String toSortedJson(Map<?, ?> map) {
		// With no format map, numbers are written via toString, but keys are still sorted.
		return toJsonFormatted(map, null);
	}

	/**
	 * Builds a JSON string with sorted keys. Numbers are formatted with the decimal format registered for their key, if
	 * any.
	 * 
	 * @param m
	 *            the map from which the json is to be build
	 * @param contentToFormatMap
	 *            the text to decimal format map
	 * 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String toJsonFormatted(Map<?, ?> m, Map<String, DecimalFormat> contentToFormatMap) {

		// Sorted list of keys
		List klist = new LinkedList(m.keySet());

		// Sort
		Collections.sort(klist);

		// The keys are copied and sorted in natural order, so they must be mutually Comparable and
		// non-null, or Collections.sort throws.
		StringBuilder sb = new StringBuilder("{");

		Iterator iter = klist.iterator();

		while (iter.hasNext()) {

			Object k = iter.next();

			Object val = m.get(k);

			String key = String.valueOf(k);

			sb.append("\"").append(escapeJson(key)).append("\":");

			if (val == null) {
				sb.append("null");
			}

			else if (val instanceof java.util.Map) {
				// Nested maps receive the same format map, so a key's format applies at any depth.
				sb.append(JsonFormatter.toJsonFormatted((java.util.Map<?, ?>) val, contentToFormatMap));
			}

			else if (val instanceof java.util.Collection) {
				// Passing the entry's key lets numeric elements use that key's format; for key
				// "price" mapped to the pattern "0.00", the list [1, 2.5] is written as
				// [1.00,2.50].
				sb.append(JsonFormatter.collectionToJsonFormatted(key, (java.util.Collection<?>) val, contentToFormatMap));

			} else if (val instanceof byte[]) {
				// This path always uses standard Base64; there is no urlSafe option.
				sb.append("\"").append(Base64Codec.encode((byte[]) val)).append("\"");
			} else if (val instanceof char[]) {
				sb.append("\"").append(escapeJson(new String((char[]) val))).append("\"");
			} else if (val.getClass().isArray()) {
				sb.append(JsonFormatter.collectionToJsonFormatted(key, java.util.Arrays.asList((Object[]) JsonFormatter.unwrapArray(val)),
						contentToFormatMap));

			} else if (val instanceof java.lang.Number) {	
				// Get the format from the map
				DecimalFormat df = null;
				// A key that is mapped to null gives no format, the same as an absent key.
				if (null != contentToFormatMap && contentToFormatMap.containsKey(key)) {
					df = contentToFormatMap.get(key);							
				} 
				
				// Serialize with format, if available
				if (null != df) {
					// The formatted text is written unquoted, so the pattern must produce valid
					// JSON number text, with no grouping separators or comma decimals.
					sb.append(df.format(val));
				} else {
					sb.append(val);
				}
			} else if (val instanceof java.lang.Boolean) {
				sb.append(val);
			} else {
				// Dates and BinaryData have no case on this path, so they end up here as quoted
				// String.valueOf text.
				sb.append("\"").append(escapeJson(String.valueOf(val))).append("\"");
			}

			if (iter.hasNext()) {
				sb.append(",");
			}
		}

		sb.append("}");

		return sb.toString();
	}

	/**
	 * The key is the one from the enclosing map entry, and it is passed down through nested
	 * collections and arrays; maps inside use their own keys again.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static StringBuilder collectionToJsonFormatted(String key, java.util.Collection<?> c, Map<String, DecimalFormat> contentToFormatMap) {
		StringBuilder sb = new StringBuilder("[");

		Iterator iter = c.iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj == null) {
				sb.append("null");
			}

			else if (obj instanceof java.util.Map) {
				sb.append(JsonFormatter.toJsonFormatted((java.util.Map<?, ?>) obj, contentToFormatMap));
			}

			else if (obj instanceof java.util.Collection) {
				sb.append(JsonFormatter.collectionToJsonFormatted(key, (java.util.Collection<?>) obj, contentToFormatMap));

			} else if (obj instanceof byte[]) {
				sb.append("\"").append(Base64Codec.encode((byte[]) obj)).append("\"");
			} else if (obj instanceof char[]) {
				sb.append("\"").append(escapeJson(new String((char[]) obj))).append("\"");
			} else if (obj.getClass().isArray()) {
				sb.append(JsonFormatter.collectionToJsonFormatted(key, java.util.Arrays.asList((Object[]) JsonFormatter.unwrapArray(obj)),
						contentToFormatMap));

			} else if (obj instanceof java.lang.Number || obj instanceof java.lang.Boolean) {
				
				// Get the format from the map
				DecimalFormat df = null;
				// The format is looked up by the enclosing entry's key, not by the element.
				if (null != contentToFormatMap && contentToFormatMap.containsKey(key)) {
					df = contentToFormatMap.get(key);							
				} 
				
				// Serialize with format, if available
				if (null != df) {
					sb.append(df.format(obj));
				} else {
					sb.append(obj);
				}
			} else {
				sb.append("\"").append(escapeJson(String.valueOf(obj))).append("\"");
			}

			// Separators go only between elements.
			if (iter.hasNext()) {
				sb.append(",");
			}
		}

		sb.append("]");

		return sb;
	}
}
