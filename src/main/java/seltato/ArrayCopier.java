package seltato;

import java.util.Arrays;

/**
 * Copies, joins and converts arrays.
 */
public final class ArrayCopier {

	private ArrayCopier() {
	}

	/**
	 * @return true when the array has at least one element
	 */
	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	/**
	 * Joins two arrays into a new one, the elements of the first array first. A null array counts as empty.
	 */
	public static String[] concat(String[] first, String[] second) {
		if (first == null) {
			// Copies are returned even when one side is missing, so the result never shares an
			// array with the caller.
			return second == null ? new String[0] : second.clone();
		}
		if (second == null) {
			return first.clone();
		}
		// copyOf keeps the first array in front and leaves room for the second behind it.
		String[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * Pads a big-endian number with leading zero bytes to the given length, e.g. a raw RSA signature to the
	 * length of the modulus. Data that is already as long or longer is returned unchanged.
	 */
	public static byte[] padTo(byte[] data, int length) {
		if (data == null || data.length >= length) {
			// The same array comes back, not a copy, when no padding is needed.
			return data;
		}
		byte[] padded = new byte[length];
		// Example: 3 bytes padded to length 5 land at offsets 2 to 4, after two leading zero
		// bytes.
		System.arraycopy(data, 0, padded, length - data.length, data.length);
		return padded;
	}

	/**
	 * Converts texts to numbers. Texts are trimmed; a null array gives null.
	 *
	 * @throws NumberFormatException if a text is no number
	 */
	public static Long[] toLongArray(String[] values) {
		if (values == null) {
			return null;
		}
		Long[] numbers = new Long[values.length];
		for (int i = 0; i < values.length; i++) {
			// Null entries stay null; one text that is not a number throws, and no partial result
			// is returned.
			numbers[i] = values[i] == null ? null : Long.valueOf(values[i].trim());
		}
		return numbers;
	}
}
