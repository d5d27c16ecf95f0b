/*
 * Request for the importSecSignID server call; an error comes back as a CreateSecSignIdResponse,
 * the same response type the create request uses.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportSecSignIdRequest extends SecPKIRequest{

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 20240718002L;
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.importSecSignID";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		return new CreateSecSignIdResponse(errorCode, statusMessage);
	}
}
