package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response with a status code and a status message.
 *
 */
public class SecSignIdPublicKeyResponse extends SecPKIResponse {

    /**
     * The serialVersionUID for the SecSignIdPublicKeyResponse class.
     */
    private static final long serialVersionUID = 201709110001L;

    /**
     * Constructor
     */
    public SecSignIdPublicKeyResponse() {
    }

    /**
     * Constructor
     * 
     * @param statusCode
     *     The status code of the response.
     * 
     * @param statusMsg
     *     The status message of the response.
     */
    public SecSignIdPublicKeyResponse(int statusCode, String statusMsg) {
        // Hands the status code and message to SecPKIResponse; apart from its name, this class
        // holds no key data of its own.
        super(statusCode, statusMsg);
    }

}
