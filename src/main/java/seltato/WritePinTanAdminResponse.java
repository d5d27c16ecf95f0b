/*
 * Response for the admin write request; its two-argument constructor fills the base error number
 * and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class WritePinTanAdminResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public WritePinTanAdminResponse() {
    }
    
    public WritePinTanAdminResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
