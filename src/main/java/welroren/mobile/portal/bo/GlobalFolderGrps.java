/*
 * Links a global folder to a generic user group. Each pair of ids is one row, keyed by both
 * columns with no generated id, and validate requires both ids.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;
import seltato.LookupException;

public class GlobalFolderGrps extends Entity {

    private static final long serialVersionUID = 20250716001L;
    private static final String[] attributeNames = {
        "GlobalFolderId",
        "GenericUserGroupId"
    };

    private Long globalFolderId;
    private Long genericUserGroupId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkNotNull("GlobalFolderId", getGlobalFolderId());
        checkNotNull("GenericUserGroupId", getGenericUserGroupId());
    }

    @Override
    public String getKeyColumns() {
        // The key is the pair of ids, so one folder can be linked to many groups and one group to
        // many folders.
        return "globalFolderId,genericUserGroupId";
    }

    @Override
    public boolean isIdGenerated() {
        return false;
    }

    public Long getGlobalFolderId() {
        return globalFolderId;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }
}
