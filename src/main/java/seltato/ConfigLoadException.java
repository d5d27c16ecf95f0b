package seltato;

/**
 * Exception that occurred during loading of config data.
 */
public class ConfigLoadException extends SeltaToRuntimeException {

    /**
     * Fixed serial version so serialized instances stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 2652002254350213754L;

    /**
     * Constructor.
     * 
     * @param message
     *            the message
     */
    public ConfigLoadException(String message) {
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
    public ConfigLoadException(String message, Throwable ex) {
        super(message, ex);
    }
}
