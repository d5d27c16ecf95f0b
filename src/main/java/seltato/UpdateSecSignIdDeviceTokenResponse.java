package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the request that updates the device token of a SecSignID; it carries only the status
 * number and message.
 */
public class UpdateSecSignIdDeviceTokenResponse extends SecPKIResponse {
    /**
     * Changing this value makes instances serialized with the old value unreadable by Java
     * deserialization.
     */
    private static final long serialVersionUID = 100006L;

    public UpdateSecSignIdDeviceTokenResponse() {
    }

    public UpdateSecSignIdDeviceTokenResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }
}
