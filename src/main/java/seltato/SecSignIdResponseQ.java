package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response with a status code and a status message.
 *
 */
public class SecSignIdResponseQ extends SecPKIResponse {

    /**
     * The serialVersionUID for the SecSignIdResponseQ class.
     */
    private static final long serialVersionUID = 201706070001L;

    /**
     * Constructor
     */
    public SecSignIdResponseQ() {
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
    public SecSignIdResponseQ(int statusCode, String statusMsg) {
        // Hands the status code and message to SecPKIResponse; this class declares no fields
        // beyond the serialVersionUID.
        super(statusCode, statusMsg);
    }
}
