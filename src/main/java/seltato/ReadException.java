package seltato;

/**
 * Raised when image data cannot be read.
 */
public class ReadException extends ImageException {

    private static final long serialVersionUID = 1L;

    public ReadException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause for the caller.
     */
    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
