package seltato;

/**
 * A certificate, or an algorithm it rests on, cannot be accepted.
 */
public class CertException extends ValidationException {

    private static final long serialVersionUID = 1L;

    /**
     * Because it extends ValidationException, handlers of that type catch it too.
     */
    public CertException(String message) {
        super(message);
    }

    public CertException(String message, Throwable cause) {
        super(message, cause);
    }
}
