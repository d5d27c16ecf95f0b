/*
 * Serializable request bean that callers fill through setters before it is sent. getRequestName
 * returns a fixed handler name, and getErrorResponse wraps a status code and message in a
 * SecSignIdDataResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Holds the values for requesting an auth session.
 */
public class RequestAuthSessionRequest extends SecPKIRequest {
	
	/**
	 * Object serialization version identifier. Change only if serialization
	 * compatibility will be broken.
	 */
	private static final long serialVersionUID = 20150728001L;
	
	private String userId;
	private String hostPort;
	private String serverUrl;
	private String sessionMessage;
	private String deviceName;
	/**
	 * Defaults to true, so a push is asked for unless setSendPush(false) is called. This class has
	 * no getter for the flag.
	 */
	private boolean sendPush = true;
	
	public void setUserId(final String userId) {
		this.userId = userId;
	}
	
	public void setHostPort(final String hostPort) {
		this.hostPort = hostPort;
	}
	
	public void setServerUrl(final String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public void setSessionMessage(final String sessionMessage) {
		this.sessionMessage = sessionMessage;
	}
	
	public void setDeviceName(final String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setSendPush(final boolean sendPush) {
		this.sendPush = sendPush;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getHostPort() {
		return hostPort;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getSessionMessage() {
		return sessionMessage;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * @see welroren.secpki.api.SecPKIRequest#getRequestName()
	 */
	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession";
	}
	
	/**
	 * @see welroren.secpki.api.SecPKIRequest#getErrorResponse(int,
	 *      java.lang.String)
	 */
	@Override
	public SecPKIResponse getErrorResponse(final int statusCode, final String statusMessage) {
		// Errors are wrapped in SecSignIdDataResponse rather than in a response class named after
		// this request.
		return new SecSignIdDataResponse(statusCode, statusMessage);
	}
	
}
