/*
 * Unchecked exception that passes a message, and optionally a cause, straight to RuntimeException.
 */
package seltato;

public class AuthRuntimeException extends RuntimeException  {
    private static final long serialVersionUID = 3799621869840748385L;

    public AuthRuntimeException(final String message) {
        super(message);
    }

    public AuthRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
