/*
 * Unchecked exception that the shared access service throws for failed lookups and deletions,
 * optionally carrying the underlying cause.
 */
package seltato;

public class SharedAccessException extends RuntimeException {
    private static final long serialVersionUID = 2030838914091231221L;

    public SharedAccessException(final String message) {
        super(message);
    }

    public SharedAccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
