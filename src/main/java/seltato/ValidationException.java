package seltato;

/**
 * Raised when a signature or a signed message fails its validation.
 */
public class ValidationException extends Exception {

    /**
     * Fixed version id, so serialized exceptions stay compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
