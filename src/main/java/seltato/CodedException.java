/*
 * Checked exception that carries an integer error code alongside its message; constructors that
 * take no code leave it at -1.
 */
package seltato;

public class CodedException extends Exception {

    private int errorCode = -1;

    public CodedException(String msg) {
        super(msg);
    }

    public CodedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Same effect as the (int, String) constructor; only the order of the arguments differs.
     */
    public CodedException(String msg, int code) {
        super(msg);
        this.errorCode = code;
    }

    public CodedException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public CodedException(int errorCode, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    /**
     * Returns the same value as getCode.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
