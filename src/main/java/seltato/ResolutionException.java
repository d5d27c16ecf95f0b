/*
 * Checked exception for failed resolution checks; the two-argument constructor lets the resolver
 * wrap a nested failure as the cause of each field- and class-level rethrow.
 */
package seltato;

/**
 * Class representing generic state-based exceptions.
 *
 */
public class ResolutionException extends Exception {

	private static final long serialVersionUID = 20250221001L;

	public ResolutionException(String message) {
		super(message);
	}

	public ResolutionException(String message, ResolutionException outer) {
		super(message, outer);
	}

}
