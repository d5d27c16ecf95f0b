/*
 * Request for the getAuthSessionState server call: the caller sets the auth session id, which the
 * getter reads back, and an error comes back as a SecSignIdStateResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetAuthSessionStateRequest extends SecPKIRequest{

	/** Serial Version UID. */
	private static final long serialVersionUID = 20190522001L;
	
	/**
	 * Starts at 0 until setAuthSessionId is called, because a primitive long field has no null
	 * state.
	 */
	private long authSessionId;
	
	/**
	 * Sets the authSessionId
	 * 
	 * @param authSessionId
	 */
	public void setAuthSessionId(final long authSessionId) {
		this.authSessionId = authSessionId;
	}
	
	public long getAuthSessionId() {
		return authSessionId;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		return new SecSignIdStateResponse(errorCode, statusMessage);
	}	
}
