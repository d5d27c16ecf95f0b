package seltato;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.secpki.bo.DocumentHashCollection;

/**
 * A collection of document hashes held as byte arrays, keyed by a byte array (the object
 * identifier of the digest algorithm). Keys are compared by content.
 */
public class ByteArrayStore extends DocumentHashCollection {

	private static final long serialVersionUID = 20250801002L;

	/**
	 * Insertion order is kept. Keys are wrapped so that two arrays with the same bytes find the
	 * same entry.
	 */
	private final Map<Key, byte[]> values = new LinkedHashMap<>();

	/**
	 * Stores the value under the key, replacing a value stored before under an equal key.
	 *
	 * @param key the key, compared by content
	 * @param value the value; kept as given
	 */
	public void putBytes(byte[] key, byte[] value) {
		if (key == null) {
			throw new IllegalArgumentException("The key must not be null.");
		}
		// The value array is stored as given, so later changes by the caller show through; only
		// the key is copied.
		values.put(new Key(key), value);
	}

	/**
	 * The value stored under a key equal in content to the given one.
	 *
	 * @param key the key
	 * @return the value, or null if none is stored under the key
	 */
	public byte[] getBytesByKey(byte[] key) {
		if (key == null) {
			// A null key finds nothing here, while putBytes rejects it.
			return null;
		}
		return values.get(new Key(key));
	}

	/** A byte array key compared by content. */
	private static final class Key implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final byte[] bytes;

		Key(byte[] bytes) {
			// The copy keeps the caller from changing a stored key's bytes, and with them its
			// hash, after it is put.
			this.bytes = bytes.clone();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && Arrays.equals(bytes, ((Key) o).bytes);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}
	}
}
