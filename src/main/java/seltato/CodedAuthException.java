package seltato;

/**
 * An exception that has an additional status or error code associated with it that provides more details about the cause.
 */
public class CodedAuthException extends RuntimeException {
    private static final long serialVersionUID = 20210429001L;
    /**
     * Stays 0 when the exception is built with the (message, cause) constructor.
     */
    private int code;

    public CodedAuthException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    public CodedAuthException(final String message, final int code, final Throwable cause) {
        // Chains to the cause constructor first, then sets the code.
        this(message, cause);
        this.code = code;
    }

    public CodedAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return this.code;
    }

    /**
     * The status code of the failed authentication; the same value as {@link #getCode()}.
     */
    public int getStatus() {
        return this.code;
    }
}
