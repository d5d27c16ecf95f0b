package seltato;

/**
 * Exception that carries a numeric code alongside its message.
 */
class CodedException extends Exception {
    private int code;

    public CodedException(String msg, int code) {
        super(msg);
        this.code=code;
    }

    public int getCode() {
        return code;
    }
}
