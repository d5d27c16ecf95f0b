package seltato;

/**
 * Thrown when a query of business objects cannot be run as asked.
 */
public class QueryException extends RuntimeException {

    /**
     * Unchecked, so query methods can throw it without declaring it.
     */
    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
