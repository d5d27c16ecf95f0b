/*
 * Holds the organisation's user groups for the answer, next to the status and message handled by
 * SecPKIResponse; the group list stays null until setUserGroups is called.
 */
package seltato;

import java.util.List;
import welroren.user.bo.UserGroup;
import welroren.secpki.api.SecPKIResponse;

/**
 * The answer with the user groups of the organisation.
 */
public class UserGroupsResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    private List<UserGroup> userGroups;

    public UserGroupsResponse() {
    }

    /**
     * Sets only the status and message, leaving the group list null.
     */
    public UserGroupsResponse(int status, String message) {
        super(status, message);
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<UserGroup> userGroups) {
        this.userGroups = userGroups;
    }
}
