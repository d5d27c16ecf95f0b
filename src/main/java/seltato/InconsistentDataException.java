package seltato;

/**
 * Thrown when the stored data contradict what the program relies on (a row found twice, an update that changed an unexpected number of rows).
 */
public class InconsistentDataException extends Exception {

    /**
     * A checked exception, so callers must handle or declare every inconsistency found.
     */
    private static final long serialVersionUID = 1L;

    public InconsistentDataException(String message) {
        super(message);
    }

    public InconsistentDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
