/*
 * Request for the deleteSecSignIDDevice server call; it carries no fields of its own and gives
 * errors back as a DeleteSecSignIdDeviceResponse holding the code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdDeviceRequest extends SecPKIRequest {

	/** Serial Version UID. */
	private static final long serialVersionUID = 20170911001L;
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignIDDevice";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		return new DeleteSecSignIdDeviceResponse(errorCode, statusMessage);
	}
}
