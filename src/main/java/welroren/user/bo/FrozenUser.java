/*
 * One row per frozen user id, holding only that id and a creation date. validate demands userIdId;
 * dateCreated has no field in this class.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * A user id that is frozen (see {@link UserStatus}), since the creation date.
 */
public class FrozenUser extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long userIdId;

    private static final String[] attributeNames = {"userIdId", "dateCreated"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("userIdId", userIdId);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
