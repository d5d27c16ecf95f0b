/*
 * Unchecked exception that keeps an int error type next to its message and cause, readable through
 * getErrorType.
 */
package seltato;

/**
 * A database operation of a service failed.
 */
public class DatabaseException2 extends RuntimeException {

    private static final long serialVersionUID = 100014L;

    private final int errorType;

    /**
     * The only constructor, so every instance gets a type and a cause argument.
     */
    public DatabaseException2(String message, int errorType, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
