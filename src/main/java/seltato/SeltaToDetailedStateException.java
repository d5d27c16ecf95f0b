package seltato;

/** Exception with details about an illegal state in the seltato module. */
public class SeltaToDetailedStateException extends SeltaToStateException {

    /**
     * Fixed serial version so serialized instances stay readable across builds; it is separate
     * from the parent class's own value.
     */
    private static final long serialVersionUID = -5679711328434808825L;

    /**
     * Constructor.
     * 
     * @param message
     *            the message
     */
    public SeltaToDetailedStateException(String message) {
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
    public SeltaToDetailedStateException(String message, Throwable ex) {
        super(message, ex);
    }
}
