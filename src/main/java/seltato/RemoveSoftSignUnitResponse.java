package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the removal of a soft sign unit.
 */
public class RemoveSoftSignUnitResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    /**
     * The no-argument form leaves status and message at the superclass defaults.
     */
    public RemoveSoftSignUnitResponse() {
    }

    public RemoveSoftSignUnitResponse(int status, String message) {
        super(status, message);
    }
}
