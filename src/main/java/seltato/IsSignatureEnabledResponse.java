/*
 * Adds one boolean flag to a SecPKIResponse, read with isEnabled and written with setEnabled.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Whether a user may sign in a data process.
 */
public class IsSignatureEnabledResponse extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so both constructors give a response that reports disabled until
     * setEnabled(true) is called.
     */
    private boolean enabled;

    public IsSignatureEnabledResponse() {
        super();
    }

    public IsSignatureEnabledResponse(int code, String message) {
        super(code, message);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
