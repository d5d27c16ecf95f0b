/*
 * Carries the new PIN and an optional policy type for a PIN change request, names the server
 * operation it targets, and turns failures into a WritePinTanAdminResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ChangePinRequest extends SecPKIRequest {
	
	private static final long serialVersionUID = 20190614001L;
	
	private String newPin;
	private Long policyType;
	
	public void setNewPin(String newPin) {
		this.newPin = newPin;
	}
	
	public String getNewPin() {
		return newPin;
	}
	
	/**
	 * changePin treats a null value here as policy type 1.
	 */
	public Long getPolicyType() {
		return policyType;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pintan.PINTANSecAppServer.changePin";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String msg) {
		SecPKIResponse ret;
		ret = new WritePinTanAdminResponse(status, msg);
		return ret;
	}
}
