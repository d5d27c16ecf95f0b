package seltato;

/**
 * Raised when a token of a PDF string (a character code of shown text) cannot be read.
 */
public class TokenReadException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenReadException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its trace is kept too.
     */
    public TokenReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
