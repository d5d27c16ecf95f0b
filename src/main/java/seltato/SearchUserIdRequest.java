package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Searches the users that have the given attributes (name and value), e.g. "Certificate" with a Base64 certificate.
 */
public class SearchUserIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    private NamedPair[] attributes;

    @Override
    public String getRequestName() {
        // Names the server method that handles the request, so it must match the server exactly.
        return "welroren.secappserver.pki.PKIUserSecAppServer.searchUserId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        // Of the type searchUserId expects, so an error reaches the caller as a response with its
        // status.
        return new UserIdArrayResponse(status, message);
    }

    public NamedPair[] getAttributes() {
        return attributes;
    }

    public void setAttributes(NamedPair[] attributes) {
        this.attributes = attributes;
    }
}
