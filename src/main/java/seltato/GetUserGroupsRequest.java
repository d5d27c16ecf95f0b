/*
 * Requests the organisation's user groups from the server method named by getRequestName. A failed
 * request is answered with a UserGroupsResponse carrying the given status and message.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks the server for the user groups of the organisation.
 */
public class GetUserGroupsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getUserGroups";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new UserGroupsResponse(status, message);
    }
}
