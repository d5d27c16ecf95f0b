package seltato;

/**
 * Thrown when a query joining business objects cannot be built from the given patterns.
 */
public class JoinException extends RuntimeException {

    /**
     * Unchecked, so the query-building code that throws it need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public JoinException(String message) {
        super(message);
    }

    public JoinException(String message, Throwable cause) {
        super(message, cause);
    }
}
