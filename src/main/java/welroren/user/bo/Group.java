/*
 * A row tying a group name to an organization. name is listed but has no field here and is held by
 * the inherited Entity. With no validate override, neither value is checked.
 */
package welroren.user.bo;

import seltato.Entity;

/**
 * Business object of the table Group.
 */
public class Group extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;

    private static final String[] attributeNames = {"orgId", "name"};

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
}
