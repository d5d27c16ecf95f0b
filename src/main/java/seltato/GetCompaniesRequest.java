/*
 * Request object with no payload fields. It supplies only a fixed request-name string and a
 * GetCompaniesResponse for reporting errors.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetCompaniesRequest extends SecPKIRequest {
    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCompanies";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new GetCompaniesResponse(errorCode, errorMessage);
    }
}
