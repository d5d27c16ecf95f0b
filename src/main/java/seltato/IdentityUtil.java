package seltato;

/**
 * Short identities of objects and threads, used to name threads, e.g. "LogfileMgr-1b6d3586>74a14482"
 * for a thread and the thread that created it.
 */
public final class IdentityUtil {

	private IdentityUtil() {
	}

	/**
	 * The identity hash code of the object in hex.
	 */
	public static String identityHash(Object o) {
		// Ignores any overridden hashCode. The value is not unique: two objects can share it.
		return Integer.toHexString(System.identityHashCode(o));
	}

	/**
	 * Same as {@link #identityHash(Object)}.
	 */
	public static String identityOf(Object o) {
		return identityHash(o);
	}

	/**
	 * Same as {@link #identityHash(Object)}.
	 */
	public static String getIdentity(Object o) {
		return identityHash(o);
	}

	/**
	 * Same as {@link #identityHash(Object)}.
	 */
	public static String threadId(Thread t) {
		return identityHash(t);
	}

	/**
	 * The identity of the calling thread.
	 */
	public static String identityTag() {
		// Stays the same for the whole life of the calling thread, so names made by one thread
		// share this prefix.
		return identityHash(Thread.currentThread());
	}

	/**
	 * Same as {@link #identityTag()}.
	 */
	public static String currentIdentity() {
		return identityTag();
	}

	/**
	 * Same as {@link #identityTag()}.
	 */
	public static String getCurrentIdentity() {
		return identityTag();
	}

	/**
	 * Same as {@link #identityTag()}.
	 */
	public static String callerId() {
		return identityTag();
	}

	/**
	 * A new thread name: the identity of the calling thread and a new id, e.g. "74a14482>3".
	 */
	public static String generateName() {
		// The part after ">" comes from ObjectIds.newId and tells apart the names made by the same
		// thread.
		return identityTag() + ">" + ObjectIds.newId();
	}
}
