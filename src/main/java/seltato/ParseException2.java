package seltato;

/**
 * Raised when the value of a PDF object cannot be decoded, for example when its decryption fails.
 */
public class ParseException2 extends TokenReadException {

    private static final long serialVersionUID = 1L;

    /**
     * A TokenReadException, so handlers of that type also catch this.
     */
    public ParseException2(String message) {
        super(message);
    }

    public ParseException2(String message, Throwable cause) {
        super(message, cause);
    }
}
