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

    private Long    orgId;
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
    public Long getOrgId() { return orgId; }  
    public void setOrgId(Long orgId) { this.orgId = orgId; }     
    /** The attributes an update writes as null even though their value is null. */
    public String[] getSettings() { return getUpdateNullAttributes(); }
    public void setSettings(String[] settings) { setUpdateNullAttributes(settings); }

    @Override
    public String toString() { 
        // An unset limit is printed as null.
        return "OrgRestriction (orgid:" + orgId + ", maxSecSignUsers: "+ getMaxSecSignUsers() + ")";
    }
        
}
