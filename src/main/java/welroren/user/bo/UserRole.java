/*
 * Links a user id to a user group by id and can also hold the loaded UserGroup object. Only the
 * two ids are attribute names, and both are validated.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * The membership of a user id in a user group. The group itself is carried along on request.
 */
public class UserRole extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userGroupId;
    private Long userIdId;
    /**
     * Not in attributeNames, so it is filled separately and may be null even when userGroupId is
     * set. Nothing here keeps it in step with userGroupId.
     */
    private UserGroup userGroup;

    private static final String[] attributeNames = {"userGroupId", "userIdId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Both ids are required; userGroup is not checked.
        checkRequired("userGroupId", userGroupId);
        checkRequired("userIdId", userIdId);
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
}
