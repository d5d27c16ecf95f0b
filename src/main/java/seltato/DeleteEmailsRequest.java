/*
 * Requests email deletion without fields of its own, so only the fixed operation name and the
 * error response type define it.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteEmailsRequest extends SecPKIRequest {

	private static final long	serialVersionUID	= 100001L;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.EmailSecAppServer.deleteEmails";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
		return new DeleteEmailsErrorResponse(errorNumber, description);
	}

}
