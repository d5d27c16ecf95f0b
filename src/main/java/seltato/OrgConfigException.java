package seltato;

/**
 * Exception for configuration problems.
 */
public class OrgConfigException extends SeltaToStateException {

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = -5679711328434808825L;

    /**
     * Ctor.
     * 
     * @param message
     *            the error message.
     */
    public OrgConfigException(String message) {
        // Carries only a message; no cause is attached.
        super(message);
    }
}
