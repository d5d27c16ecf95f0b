package seltato;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data computed for one user (the workflow templates the user may start, for example), kept for a
 * while so that repeated requests need not compute it again. Every instance reads and writes the
 * one store of the server; an entry is dropped when its lifetime has passed, and all entries are
 * dropped when the data they were computed from changes.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.STATELESS)
public class UserDataCache {

	private static final class Entry {
		final Object value;
		final long expiresAt;

		Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Static, so all instances of this stateless service share one store. Expired entries leave it
	 * only when they are read or overwritten.
	 */
	private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

	private static String keyOf(Long userId, String key) {
		// For example, user 42 and key "templates" give "42|templates". A null userId gives
		// "null|templates".
		return userId + "|" + key;
	}

	/**
	 * The value stored for the user under the key; empty when there is none or its lifetime has
	 * passed.
	 */
	public Optional<Object> get(Long userId, String key) {
		final String k = keyOf(userId, key);
		final Entry entry = STORE.get(k);
		if (entry == null) {
			return Optional.empty();
		}
		if (System.currentTimeMillis() >= entry.expiresAt) {
			// Removes only this expired entry, so a value put concurrently under the same key is
			// kept.
			STORE.remove(k, entry);
			return Optional.empty();
		}
		return Optional.ofNullable(entry.value);
	}

	/**
	 * Stores the value for the user under the key for the given number of milliseconds; a null
	 * value removes the entry.
	 */
	public void put(Long userId, String key, Object value, long lifetimeMillis) {
		final String k = keyOf(userId, key);
		// A lifetime of zero or less removes the entry, just like a null value.
		if (value == null || lifetimeMillis <= 0) {
			STORE.remove(k);
			return;
		}
		STORE.put(k, new Entry(value, System.currentTimeMillis() + lifetimeMillis));
	}

	/** Drops the entries of all users. */
	public void clear() {
		STORE.clear();
	}
}
