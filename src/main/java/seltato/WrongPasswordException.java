package seltato;

/**
 * A password or PIN is wrong, or no key can be derived from it.
 */
public class WrongPasswordException extends Exception {

    /**
     * Kept at 1. Change it only when older serialized instances should no longer be read.
     */
    private static final long serialVersionUID = 1L;

    public WrongPasswordException(String message) {
        super(message);
    }

    public WrongPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
