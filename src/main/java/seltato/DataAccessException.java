package seltato;

/**
 * Reading or writing the data of a service failed.
 */
public class DataAccessException extends RuntimeException {

    /**
     * Serialized instances stay readable only while this value is unchanged.
     */
    private static final long serialVersionUID = 100015L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
