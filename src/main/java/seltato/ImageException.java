package seltato;

/**
 * Raised when an image cannot be decoded.
 */
public class ImageException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImageException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure of the decoder as the cause.
     */
    public ImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
