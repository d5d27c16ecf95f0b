/*
 * Names a fixed soft-key creation operation as a request without fields, and wraps any error
 * number and description in its own error response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateSoftKeyRequest extends SecPKIRequest {

	private static final long	serialVersionUID	= 100001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSoftKeyForSecSignId";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
		return new CreateSoftKeyErrorResponse(errorNumber, description);
	}

}
