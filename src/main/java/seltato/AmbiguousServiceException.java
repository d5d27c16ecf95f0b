/*
 * Resolution failure raised when more than one service class matches a requested type.
 */
package seltato;

public class AmbiguousServiceException extends ResolutionException {

	private static final long serialVersionUID = 20250221001L;

	public AmbiguousServiceException(String message) {
		super(message);
	}

}
