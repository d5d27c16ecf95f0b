package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of a SecPKI request; it carries only the error number and message.
 */
public class UnlockSecSignIdResponse extends SecPKIResponse {
    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 100201L;

    public UnlockSecSignIdResponse() {
    }

    public UnlockSecSignIdResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
