/*
 * Response carrying a list of PIN errors, or an error number and message.
 */
package seltato;

import java.util.List;

import welroren.pintan.bo.PinError;
import welroren.secpki.api.SecPKIResponse;

public class PinErrorResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    /**
     * This class never assigns the list, so getPinErrors returns null unless a subclass sets it.
     */
    protected List<PinError> pinErrors;

    public PinErrorResponse() {
    }

    public PinErrorResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }

    public List<PinError> getPinErrors() {
        return pinErrors;
    }
}
