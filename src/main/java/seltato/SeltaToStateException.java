package seltato;

/** Generic exception for reporting and illegal state error. */
public class SeltaToStateException extends IllegalStateException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 2066594287840357349L;

    /**
     * Constructor.
     * 
     * @param message
     *            the message
     */
    public SeltaToStateException(String message) {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            the message
     * @param ex
     *            the underlying exception
     */
    public SeltaToStateException(String message, Throwable ex) {
        super(message, ex);
    }
}
