package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserGroup;

/**
 * The answer to a request that stores a user group: the status and the group as stored.
 */
public class UserGroupResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100016L;

    /**
     * Null unless set, so an error response may carry no group.
     */
    private UserGroup userGroup;

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
}
