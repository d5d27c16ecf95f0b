package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response with a status code and a status message.
 *
 */
public class SecSignIdResponseY extends SecPKIResponse {

	/** The serialVersionUID for this class. */
	private static final long serialVersionUID = 100004L;

	/**
	 * Constructor
	 */
	public SecSignIdResponseY() {
	}

	/**
	 * Constructor
	 * @param statusCode
	 * 		The status code of the response.
	 * 
	 * @param statusMsg
	 * 		The status message of the response.
	 */
	public SecSignIdResponseY(int statusCode, String statusMsg) {
		// Hands the status code and message to SecPKIResponse; this class stores nothing of its
		// own.
		super(statusCode, statusMsg);
	}

}
