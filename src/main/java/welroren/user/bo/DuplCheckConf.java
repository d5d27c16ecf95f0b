package welroren.user.bo;

import java.util.Date;
import java.util.List;

import seltato.LookupException;
import seltato.Entity;

/**
 * The duplicate check settings of an organization: whether a new (or, with profile update, a
 * changed) ID profile is checked against the others, on the fields its {@link DuplCheckItem}s name.
 */
public class DuplCheckConf extends Entity {

    private static final long serialVersionUID = 20250101001L;

    /**
     * This may be null. Nothing here decides what null means.
     */
    private Boolean profileUpdate;
    private Long orgId;

    /** Loaded on request, not stored with the row. */
    private List<DuplCheckItem> duplicateCheckItems;

    /**
     * dateChanged and modifiedBy are listed without fields of their own here. The item list is not
     * listed, so it is never part of the row.
     */
    private static final String[] attributeNames = {"profileUpdate", "orgId", "dateChanged", "modifiedBy"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only orgId is required, so a null profileUpdate passes.
        checkRequired("orgId", orgId);
    }

    public Boolean getProfileUpdate() {
        return profileUpdate;
    }

    public void setProfileUpdate(Boolean profileUpdate) {
        this.profileUpdate = profileUpdate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * This is null until set. The list is held and returned by reference.
     */
    public List<DuplCheckItem> getDuplicateCheckItems() {
        return duplicateCheckItems;
    }

    public void setDuplicateCheckItems(List<DuplCheckItem> duplicateCheckItems) {
        this.duplicateCheckItems = duplicateCheckItems;
    }
}
