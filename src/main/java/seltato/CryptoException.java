package seltato;

/**
 * A cryptographic operation failed (key not available, encryption or decryption error).
 */
public class CryptoException extends RuntimeException {

    /**
     * Unchecked, so callers need neither catch nor declare it.
     */
    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
