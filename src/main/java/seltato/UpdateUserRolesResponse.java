package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to the change of the user groups of a user.
 */
public class UpdateUserRolesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public UpdateUserRolesResponse() {
    }

    public UpdateUserRolesResponse(int status, String message) {
        // Used by UpdateUserRoleRequest.getErrorResponse to report a failure with its status and
        // message.
        super(status, message);
    }
}
