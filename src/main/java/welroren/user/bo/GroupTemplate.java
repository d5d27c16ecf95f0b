package welroren.user.bo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import seltato.LookupException;
import seltato.Entity;

import welroren.mobile.bo.GenericUserGroup;

/**
 * A template of user groups of an organization: a named set of generic user groups that can be
 * given to a user in one go.
 */
public class GroupTemplate extends Entity {

    private static final long serialVersionUID = 20250101001L;

    private Long orgId;

    /** Loaded on request, not stored with the row. */
    private List<Long> genericUserGroupIdsList;
    /**
     * Like the id list, this is not in attributeNames, so it is not written with the row either.
     */
    private List<GenericUserGroup> genericUserGroups;

    private static final String[] attributeNames = {"orgId", "name", "description"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        checkRequired("orgId", orgId);
        // The organization and the name are required; the description may be empty.
        checkRequired("name", getName());
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getGenericUserGroupIdsList() {
        return genericUserGroupIdsList;
    }

    public void setGenericUserGroupIdsList(List<Long> genericUserGroupIdsList) {
        this.genericUserGroupIdsList = genericUserGroupIdsList;
    }

    public List<GenericUserGroup> getGenericUserGroups() {
        return genericUserGroups;
    }

    public void setGenericUserGroups(List<GenericUserGroup> genericUserGroups) {
        this.genericUserGroups = genericUserGroups;
    }

    /**
     * The ids of the groups of the template, without repeats; empty when they are not loaded.
     */
    public Set<Long> getUserGroupIdsList() {
        // The LinkedHashSet drops repeated ids and keeps the order of first appearance: [7, 3, 7]
        // gives [7, 3].
        Set<Long> ids = new LinkedHashSet<>();
        // Only the id list is read, never genericUserGroups. A null list gives an empty set rather
        // than null, so callers can iterate without a check.
        if (genericUserGroupIdsList != null) {
            ids.addAll(genericUserGroupIdsList);
        }
        // A new set on every call; adding to it or removing from it leaves genericUserGroupIdsList
        // as it was.
        return ids;
    }
}
