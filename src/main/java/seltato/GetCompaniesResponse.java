package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to {@link GetCompaniesRequest}; code and message go to SecPKIResponse.
 */
public class GetCompaniesResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    /**
     * Leaves code and message to the defaults of SecPKIResponse.
     */
    public GetCompaniesResponse() { }

    public GetCompaniesResponse(int code, String message) {
        super(code, message);
    }
}
