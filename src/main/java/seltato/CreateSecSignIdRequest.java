package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Defaults: version 1, checks run, the user is notified, no auto activation, and not a device.
 */
public class CreateSecSignIdRequest extends SecPKIRequest{

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 20240718001L;

	private long version = 1;
	/** 
	 * Flag indicating if the checks should be skipped
	 */
	private Boolean skipChecks = false;
	/** 
	 * Flag indicating if the SecSign ID user gets notified if this function is used
	 */
	private Boolean notifyUser = true;
	/** 
	 * Flag indicating if the SecSign ID user gets auto activated if this function is used
	 */
	private Boolean autoActivate = false;
	
	/**
	 * Flag indicating if the SecSign ID is a device 
	 */
	private Boolean isDevice = false;
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSecSignID";
	}

	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String statusMessage) {
		// Errors use CreateSecSignIdResponse, the same type ImportSecSignIdRequest returns.
		return new CreateSecSignIdResponse(errorCode, statusMessage);
	}
}
