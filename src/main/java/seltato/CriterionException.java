package seltato;

/**
 * Thrown when a criterion of a query cannot be built from the given values.
 */
public class CriterionException extends RuntimeException {

    /**
     * Unchecked, so the query builders need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public CriterionException(String message) {
        super(message);
    }

    public CriterionException(String message, Throwable cause) {
        super(message, cause);
    }
}
