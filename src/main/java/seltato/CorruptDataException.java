/*
 * An image exception for damaged image data, made with a message and, when known, the underlying
 * cause.
 */
package seltato;

/**
 * Raised when image data are damaged.
 */
public class CorruptDataException extends ImageException {

    private static final long serialVersionUID = 1L;

    public CorruptDataException(String message) {
        super(message);
    }

    public CorruptDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
