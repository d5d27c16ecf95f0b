/*
 * Request for the cancelAuthSession server call: it holds the auth session id the caller sets,
 * names the server method to run, and wraps an error code and status message in a
 * CancelAuthSessionResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The request class for the cancelAuthSession API
 */
public class CancelAuthSessionRequest extends SecPKIRequest {
 	
	private static final long serialVersionUID = 100004L;
	private long authSessionId;


	/**
	 * Sets the authSessionId
	 * 
	 * @param authSessionId
	 */
	
	public void setAuthSessionId(final long authSessionId) {
		this.authSessionId = authSessionId;
	}
	
	@Override
	public String getRequestName() {
		// The request name is the server class and method joined by a dot.
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.cancelAuthSession";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		return new CancelAuthSessionResponse(errorCode, statusMessage);
	}	

}
