package seltato;

/** General runtime exception in the seltato context. */
public class SeltaToRuntimeException extends RuntimeException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 6440029166761802979L;

    /**
     * Constructor.
     * 
     * @param message
     *            the message
     */
    public SeltaToRuntimeException(String message) {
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
    public SeltaToRuntimeException(String message, Throwable ex) {
        super(message, ex);
    }
}
