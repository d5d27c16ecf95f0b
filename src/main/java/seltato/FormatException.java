package seltato;

/**
 * Raised when image data do not follow their format.
 */
public class FormatException extends ImageException {

    /**
     * Kept fixed so serialized exceptions stay readable between builds.
     */
    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
