package seltato;

/**
 * A database operation failed; the code tells callers which kind of failure it was.
 */
public class DatabaseException extends RuntimeException {

    /**
     * Serialized instances are matched by this number, so changing it breaks reading instances
     * written with the old one.
     */
    private static final long serialVersionUID = 100013L;

    /**
     * The kind of failure; 0 when the constructor without a code was used.
     */
    private final int code;

    public DatabaseException(String message, int code) {
        super(message);
        this.code = code;
    }

    public DatabaseException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public DatabaseException(String message, Throwable cause) {
        // A failure given no code of its own gets code 0.
        this(message, 0, cause);
    }

    public int getCode() {
        return code;
    }
}
