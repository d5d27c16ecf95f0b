package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the e-mail deletion request; it carries only the error number and message.
 */
public class DeleteEmailsErrorResponse extends SecPKIResponse {
	/**
	 * Serialized instances are matched by this number; changing it breaks reading older ones.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves error number and message at the defaults of SecPKIResponse.
	 */
	public DeleteEmailsErrorResponse() {
	}

	public DeleteEmailsErrorResponse(int errorNumber, String errorMessage) {
		super(errorNumber, errorMessage);
	}
}
