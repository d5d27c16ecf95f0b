package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the request that locks a SecSignID irrecoverably; it carries only the status number
 * and message.
 */
public class LockSecSignIdIrrecoverablyResponse extends SecPKIResponse {
    /**
     * This uses the same serialVersionUID as LockSecSignIdResponse; the two are told apart by
     * class name.
     */
    private static final long serialVersionUID = 100006L;

    public LockSecSignIdIrrecoverablyResponse() {
    }

    /**
     * Status number and message go to SecPKIResponse; no state is added here.
     */
    public LockSecSignIdIrrecoverablyResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
