package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

/**
 * Asks to store a user group: the given group (inserted without an id, updated with one) or a new
 * group of the given name, in the request's organization or else the session's.
 */
public class ReqInsertUserGroup extends SecPKIRequest {

    /**
     * Kept fixed so serialized requests stay readable on both sides; change it only with an
     * incompatible change of the fields.
     */
    private static final long serialVersionUID = 100017L;

    private UserGroup userGroup;

    private String userGroupName;

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    @Override
    public String getRequestName() {
        // Names the server method that serves this request.
        return "welroren.secappserver.pki.PKIUserSecAppServer.insertUserGroup";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // A failed request is answered with an ErrorResponse that carries the code and message.
        return new ErrorResponse(errorCode, errorMessage);
    }
}
