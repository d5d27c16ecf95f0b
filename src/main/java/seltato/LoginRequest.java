package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The login of a user at the SecPKI server. The answer lists the organizations of the user; the extended
 * info asks for more data about the user (bit 1: the person of the user).
 */
public class LoginRequest extends SecPKIRequest {

	private static final long serialVersionUID = 20250801001L;

	private Integer extendedInfo;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.login";
	}

	@Override
	public SecPKIResponse getErrorResponse(int status, String errorMessage) {
		// Any failure of this request is answered with an ErrorResponse that carries the status
		// and message given here.
		return new ErrorResponse(status, errorMessage);
	}

	/**
	 * @return the bits of the extra data asked for (1: the person of the user), or null for none
	 */
	public Integer getExtendedInfo() {
		return extendedInfo;
	}

	public void setExtendedInfo(Integer extendedInfo) {
		this.extendedInfo = extendedInfo;
	}
}
