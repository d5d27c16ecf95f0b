/*
 * A serializable SecPKI request carrying a user id and group names; the class fixes its request
 * name and its error response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Makes the user a member of exactly the user groups of the given names.
 */
public class UpdateUserRoleRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    /**
     * A primitive int, so an id that was never set reads as 0 rather than null.
     */
    private int userId;
    /**
     * The array is stored and returned as the same reference, not copied, so later changes by the
     * caller show through.
     */
    private String[] groupNames;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.updateUserRoles";
    }

    @Override
    public SecPKIResponse getErrorResponse(int status, String message) {
        return new UpdateUserRolesResponse(status, message);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String[] getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(String[] groupNames) {
        this.groupNames = groupNames;
    }
}
