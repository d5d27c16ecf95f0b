/*
 * Exception carrying an extra detail string beside its message, returned unchanged by getDetail.
 */
package seltato;

public class DetailedException extends Exception {
    private String detail;

    public DetailedException(final String msg, final String detail) {
        super(msg);
        this.detail=detail;
    }

    public String getDetail() {
        return detail;
    }
}
