package welroren.user.bo;

import java.util.Map;

import seltato.LookupException;
import seltato.Entity;

import welroren.bo.BoErrorType;

/**
 * A group of users of an organization. The data items and data processes the group may access are
 * loaded with it on request, each together with the map of the namespaces they grant.
 */
public class UserGroup extends Group {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;

    /** Entity (data item) to its access association; loaded on request, not stored with the row. */
    @SuppressWarnings("rawtypes")
    private Map dataItems;
    /**
     * This map is never filled here. It stays null until a caller loads it, and
     * UserId.allowDataItem skips a group whose map is null.
     */
    private Map<String, String> dataItemsAllowed;
    /** Entity (data process) to its access association; loaded on request. */
    @SuppressWarnings("rawtypes")
    private Map dataProcesses;
    private Map<String, String> dataProcessesAllowed;

    /**
     * Only orgId and name are attributes. The four maps are not in this list and so are not part
     * of the row.
     */
    private static final String[] attributeNames = {"orgId", "name"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // The order sets which error is reported: with orgId and name both null, only orgId is
        // named.
        if (getOrgId() == null) {
            throw new LookupException(this, "orgId", BoErrorType.REQUIRED);
        }
        if (getName() == null) {
            throw new LookupException(this, "name", BoErrorType.REQUIRED);
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The data items of the group with their access associations, or null when not loaded.
     */
    @SuppressWarnings("rawtypes")
    public Map getDataItems() {
        // The map is returned as stored, not copied.
        return dataItems;
    }

    @SuppressWarnings("rawtypes")
    public void setDataItems(Map dataItems) {
        this.dataItems = dataItems;
    }

    /**
     * The namespaces of the data items the group may access (with the wildcard entries for the
     * items whose children are included), as keys; null when not loaded.
     */
    public Map<String, String> getDataItemsAllowed() {
        return dataItemsAllowed;
    }

    public void setDataItemsAllowed(Map<String, String> dataItemsAllowed) {
        this.dataItemsAllowed = dataItemsAllowed;
    }

    @SuppressWarnings("rawtypes")
    public Map getDataProcesses() {
        return dataProcesses;
    }

    @SuppressWarnings("rawtypes")
    public void setDataProcesses(Map dataProcesses) {
        this.dataProcesses = dataProcesses;
    }

    public Map<String, String> getDataProcessesAllowed() {
        return dataProcessesAllowed;
    }

    public void setDataProcessesAllowed(Map<String, String> dataProcessesAllowed) {
        this.dataProcessesAllowed = dataProcessesAllowed;
    }

    /**
     * The id of this group; the same as {@link #getId()}.
     */
    public Long getUserGroupId() {
        return getId();
    }
}
