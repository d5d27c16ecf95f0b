package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The response of the cancelAuthSession API: status code and message only.
 */
public class CancelAuthSessionResponse extends SecPKIResponse {

	/**
	 * Change this only together with the serialized fields, or peers can no longer read each
	 * other's responses.
	 */
	private static final long serialVersionUID = 100004L;

	public CancelAuthSessionResponse() {
		super();
	}

	public CancelAuthSessionResponse(final int errorCode, final String statusMessage) {
		super(errorCode, statusMessage);
	}
}
