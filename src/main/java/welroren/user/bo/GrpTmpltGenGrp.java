/*
 * A join row of a many-to-many link: each instance pairs one group template id with one generic
 * user group id, and validate demands both.
 */
package welroren.user.bo;

import seltato.LookupException;
import seltato.Entity;

/**
 * Links a generic user group to a group template.
 */
public class GrpTmpltGenGrp extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long groupTemplateId;
    private Long genericUserGroupId;

    private static final String[] attributeNames = {"groupTemplateId", "genericUserGroupId"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Both ids are checked only for presence, the template id first.
        checkRequired("groupTemplateId", groupTemplateId);
        checkRequired("genericUserGroupId", genericUserGroupId);
    }

    public Long getGroupTemplateId() {
        return groupTemplateId;
    }

    public void setGroupTemplateId(Long groupTemplateId) {
        this.groupTemplateId = groupTemplateId;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }
}
