/*
 * Carries the soft sign units of an answer next to the status and message held by its
 * SecPKIResponse base; the array reference is returned exactly as it was set and stays null until
 * setSoftSignUnits is called.
 */
package seltato;

import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.api.SecPKIResponse;

/**
 * The answer with the soft sign units of the organisation.
 */
public class SoftSignUnitsResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    private SoftSignUnit[] softSignUnits;

    public SoftSignUnitsResponse() {
    }

    public SoftSignUnitsResponse(int status, String message) {
        super(status, message);
    }

    public SoftSignUnit[] getSoftSignUnits() {
        return softSignUnits;
    }

    public void setSoftSignUnits(SoftSignUnit[] softSignUnits) {
        this.softSignUnits = softSignUnits;
    }
}
