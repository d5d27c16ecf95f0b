package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of the SecSign ID device deletion request; on error it carries only the error number and message.
 */
public class DeleteSecSignIdDeviceResponse extends SecPKIResponse {
	private static final long serialVersionUID = 1L;

	public DeleteSecSignIdDeviceResponse() {
	}

	/**
	 * For the error case: the number and message pass unchanged to SecPKIResponse, and no other
	 * state is added.
	 */
	public DeleteSecSignIdDeviceResponse(int errorNumber, String errorMessage) {
		super(errorNumber, errorMessage);
	}
}
