/*
 * Response carrying one PIN set through setPin, or an error number and message.
 */
package seltato;

import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIResponse;

public class PinResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100008L;

    private Pin pin;

    public PinResponse() {
    }

    public PinResponse(int errorNumber, String errorMessage) {
        super(errorNumber, errorMessage);
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }
    public Pin getPin() {
        return pin;
    }
}
