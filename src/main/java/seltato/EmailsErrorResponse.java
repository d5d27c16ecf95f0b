package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the e-mail list request; it carries only the error number and message.
 */
public class EmailsErrorResponse extends SecPKIResponse {
	private static final long serialVersionUID = 1L;

	public EmailsErrorResponse() {
	}

	public EmailsErrorResponse(int errorNumber, String errorMessage) {
		// Passes the error number and message unchanged to the base response.
		super(errorNumber, errorMessage);
	}
}
