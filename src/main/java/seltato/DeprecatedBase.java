package seltato;

/**
 * deprecated abstract base class for exceptions
 */
@Deprecated
public abstract class DeprecatedBase extends BoException {
    private static final long serialVersionUID = 100003L;

    /**
     * Passes the message unchanged to BoException and adds no state.
     */
    public DeprecatedBase(String message) {
        super(message);
    }
}
