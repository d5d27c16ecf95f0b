package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the request that locks a SecSignID; it carries only the status number and message.
 */
public class LockSecSignIdResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public LockSecSignIdResponse() {
    }

    /**
     * Status number and message go to SecPKIResponse; no state is added here.
     */
    public LockSecSignIdResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
