/*
 * Holds one row that links a SAML provider, a generic user group and an organization by their
 * three ids. No id attribute is declared, so the three ids together form the key, and the names in
 * attributeNames and getKeyAttributes agree in order and spelling.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class SamlAutoGroup extends Entity
{
    private static final long serialVersionUID = 20250627001L;

    private Long samlProviderId;
    private Long genericUserGroupId;
    private Long orgId;

    private static final String[] attributeNames = { "samlProviderID", "genericUserGroupID", "orgID" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public boolean hasIdAttribute()
    {
        // Returning false leaves the three-id key from getKeyAttributes to identify a row.
        return false;
    }

    @Override
    public String getKeyAttributes()
    {
        return "samlProviderID,genericUserGroupID,orgID";
    }

    public void setSamlProviderId(Long samlProviderId)
    {
        this.samlProviderId = samlProviderId;
    }

    public Long getSamlProviderId() {
        return samlProviderId;
    }

    public Long getGenericUserGroupId()
    {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId)
    {
        this.genericUserGroupId = genericUserGroupId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

}
