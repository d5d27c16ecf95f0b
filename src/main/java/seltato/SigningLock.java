package seltato;

/**
 * Holds a generic lock object.
 */
public class SigningLock {
	/**
	 * A generic lock object.
	 */
	private static Object lock=new Object();
}
