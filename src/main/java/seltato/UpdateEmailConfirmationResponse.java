package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Contains the response of an update email confirmation request.
 */
public class UpdateEmailConfirmationResponse extends SecPKIResponse {
	
	/**
	 * Object serialization version identifier. Change only if serialization
	 * compatibility will be broken.
	 */
	private static final long serialVersionUID = 100001L;
	
	/**
	 * Default constructor
	 */
	public UpdateEmailConfirmationResponse() {
		super();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param statusCode
	 *            A status code
	 * @param statusMessage
	 *            the message
	 */
	public UpdateEmailConfirmationResponse(final int statusCode, final String statusMessage) {
		// Used by UpdateEmailConfirmationRequest.getErrorResponse to report a failure with its
		// status code and message.
		super(statusCode, statusMessage);
	}
}
