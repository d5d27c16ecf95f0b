/*
 * Entity row pairing a user group id with a user id, both required by validate, with plain
 * accessors and a static name list for defAttributes.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user id that acts as agent of a user group, i.e. for its members.
 */
public class UserGroupAgent extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userGroupId;
    private Long userIdId;

    /**
     * Both entries are spelled exactly like the two fields.
     */
    private static final String[] attributeNames = {"userGroupId", "userIdId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // A row with either id null fails validation.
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
}
