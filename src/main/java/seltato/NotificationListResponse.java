package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the signature list request; an error carries only the error number and message.
 */
public class NotificationListResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100018L;

	/**
	 * A response without an error.
	 */
	public NotificationListResponse() {
	}

	/**
	 * An error response; it carries nothing but the number and message.
	 */
	public NotificationListResponse(int errorNumber, String errorMessage) {
		super(errorNumber, errorMessage);
	}
}
