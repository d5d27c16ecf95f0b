package seltato;

/**
 * Raised when data of a PDF document cannot be encrypted.
 */
public class EncryptionException extends ParseException2 {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        // This form carries the message only. The two-argument form keeps the cause in the stack
        // trace.
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
