package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the old data deletion request; it carries only the error number and message.
 */
public class DeleteOldDataErrorResponse extends SecPKIResponse {
	private static final long serialVersionUID = 1L;

	public DeleteOldDataErrorResponse() {
	}

	/**
	 * Both values go unchanged to SecPKIResponse; this class adds no fields of its own.
	 */
	public DeleteOldDataErrorResponse(int errorNumber, String errorMessage) {
		super(errorNumber, errorMessage);
	}
}
