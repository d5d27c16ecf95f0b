package welroren.bo;

import seltato.Entity;

/**
 * Org Restriction: limited configuration
 */
public class OrgRestriction extends Entity { 
    /**
     * This is a restriction per organization, keyed by orgId.
     */
    private static final long serialVersionUID = 20250422801L;

    private static final String[] attributeNames = { "orgId", "dateChanged", "modifiedBy", "maxSecSignUsers" };

    /**
     * There is no validate override here, so maxSecSignUsers is not checked for null or range by
     * this class.
     */
    private Long    maxSecSignUsers;

    @Override public String getIdAttributeName() { return "orgId"; }
    @Override public boolean isAuditable() { return false; }
    @Override public String[] defAttributes() { return attributeNames; }

    public Long getMaxSecSignUsers() { return maxSecSignUsers; }
    public void setMaxSecSignUsers(Long maxSecSignUsers) { this.maxSecSignUsers = maxSecSignUsers; }
    /** The organization, which is the id of its restriction (column orgId). */
    public Long getOrgId() { return getId(); }
    public void setOrgId(Long orgId) { setId(orgId); }
    /** The attributes an update writes as null even though their value is null. */
    public String[] getSettings() { return getUpdateNullAttributes(); }
    public void setSettings(String[] settings) { setUpdateNullAttributes(settings); }

    @Override
    public String toString() { 
        // An unset limit is printed as null.
        return "OrgRestriction (orgid:" + getOrgId() + ", maxSecSignUsers: "+ getMaxSecSignUsers() + ")";
    }
        
}
