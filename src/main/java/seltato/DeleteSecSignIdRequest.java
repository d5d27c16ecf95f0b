/*
 * Request for the deleteSecSignID server call; it has no fields of its own, and an error code and
 * status message come back wrapped in a SecSignIdPublicKeyResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdRequest extends SecPKIRequest {

	/** Serial Version UID. */
	private static final long serialVersionUID = 20170911001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignID";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		return new SecSignIdPublicKeyResponse(errorCode, statusMessage);
	}
}
