package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Carries no fields. The operation is identified only by the name returned from getRequestName.
 */
public class SendEmailToSecSignIdRequest extends SecPKIRequest {
	
	/**
	 * Object serialization version identifier. Change only if serialization
	 * compatibility will be broken.
	 */
	private static final long serialVersionUID = 100007L;
	
	/**
	 * @see welroren.secpki.api.SecPKIRequest#getRequestName()
	 */
	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEMailToSecSignID";
	}
	
	/**
	 * @see welroren.secpki.api.SecPKIRequest#getErrorResponse(int,
	 *      java.lang.String)
	 */
	@Override
	public SecPKIResponse getErrorResponse(final int statusCode, final String statusMessage) {
		// Failures are reported as a SendEmailToSecSignIdResponse carrying the given status.
		return new SendEmailToSecSignIdResponse(statusCode, statusMessage);
	}
}
