/*
 * Maps one row of a view that pairs an organization id with an active user id. No validate
 * override exists, so neither value is checked and both may be null.
 */
package welroren.user.bo;

import seltato.Entity;

/**
 * A row of the view of the active user ids of an organization.
 */
public class ActiveUser extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;
    private Long userIdId;

    private static final String[] attributeNames = {"orgId", "userIdId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}
