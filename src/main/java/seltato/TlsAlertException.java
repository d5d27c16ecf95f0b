/*
 * Checked exception for TLS handshake failures; alertCode stays -1 unless the (int, String)
 * constructor sets it, and getAlertCode returns it.
 */
package seltato;

public class TlsAlertException extends Exception {

    private int alertCode = -1;

    public TlsAlertException(String message) {
        super(message);
    }

    public TlsAlertException(String message, Throwable e) {
        super(message, e);
    }

    public TlsAlertException(int alertCode, String message) {
        super(message);
        this.alertCode = alertCode;
    }

    public int getAlertCode() {
        return this.alertCode;
    }

}
