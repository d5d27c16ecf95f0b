package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the data item deletion request; it carries only the error number and message.
 */
public class DeleteDataItemErrorResponse extends SecPKIResponse {
	/**
	 * Serialized instances are matched by this number; changing it breaks reading older ones.
	 */
	private static final long serialVersionUID = 100008L;

	/**
	 * Leaves error number and message at the defaults of SecPKIResponse.
	 */
	public DeleteDataItemErrorResponse() {
	}

	public DeleteDataItemErrorResponse(int errorNumber, String errorMessage) {
		super(errorNumber, errorMessage);
	}
}
