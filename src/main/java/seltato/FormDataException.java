package seltato;

/**
 * Raised when the data of a web form instance cannot be loaded or prepared.
 */
public class FormDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormDataException(String message) {
        // Checked, so callers must handle or declare it.
        super(message);
    }

    public FormDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
