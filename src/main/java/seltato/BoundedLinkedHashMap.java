/*
 * A LinkedHashMap that refuses inserts once a size cap is reached and, when a key-length cap is
 * set, accepts only String keys no longer than that cap. put checks one key and the current size.
 * putAll checks every key and the combined size before copying anything, so a failing putAll
 * leaves the map unchanged. A cap of zero or less turns its check off.
 */
package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 7368887428079574714L;
	
	private final int maxKeyLength;
	private final int maxSize;

	public BoundedLinkedHashMap() {
		this(-1, -1);
	}
	
	public BoundedLinkedHashMap(int maxSize, int maxKeyLength) {
		// The initial capacity is maxSize when positive, else 16.
		super( (maxSize > 0)? maxSize : 16 );
		this.maxSize = maxSize;
		this.maxKeyLength = maxKeyLength;
	}
	
	private final void validateKey(K key) {
		if( maxKeyLength > 0 ) {
			if(!(key instanceof java.lang.String)) {
				throw new IllegalArgumentException("The key must be an instance of java.lang.String");
			}
			final int keyLength = ((CharSequence) key).length();
			if(keyLength > maxKeyLength) {
				// Only the first maxKeyLength / 2 characters go into the message; the key is
				// longer than maxKeyLength, so the substring is in range.
				throw new IllegalArgumentException("The string key exceeds a maximal length of " + maxKeyLength + " with an actual length of " + keyLength + " characters: " + ((String) key).substring(0, maxKeyLength / 2) + "...");
			}
		}
		
		// Uses the size before the insert: with maxSize 3, a put into a map of 3 entries throws.
		if( maxSize > 0 && maxSize <= size() ) {
			throw new IllegalArgumentException("The size of hashmap exceeds the definied maximal allowed size of " + maxSize +".");
		}
	}
	
	@Override
	public V put(K key, V value) {
		validateKey( key );
		return super.put(key, value);
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		if( m.isEmpty() ) {
			return;
		}
		
		if(maxKeyLength > 0) {
			for(Object key : m.keySet()) {
				if(!(key instanceof java.lang.String)) {
					throw new IllegalArgumentException("The key must be an instance of java.lang.String");
				}
				final int keyLength = ((CharSequence) key).length();
				if(keyLength > maxKeyLength) {
					throw new IllegalArgumentException("The string key exceeds a maximal length of " + maxKeyLength + " with an actual length of " + keyLength + " characters: " + ((String) key).substring(0, maxKeyLength / 2) + "...");
				}
			}
		}
		
		// Sizes are added without regard to shared keys: with maxSize 5, a map of 2 plus an
		// argument of 3 throws, since 5 <= 5.
		if( maxSize > 0 && maxSize <= (size() + m.size()) ) {
			throw new IllegalArgumentException("The size of hashmap exceeds the definied maximal allowed size of " + maxSize +".");
		}
		super.putAll(m);
	}
}
