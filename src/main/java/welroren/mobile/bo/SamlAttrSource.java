/*
 * Holds one row that links a SAML provider, an external LDAP directory and an organization by
 * their three ids. No id attribute is declared, so the three ids together form the key, and the
 * names in attributeNames and getKeyAttributes agree in order and spelling.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class SamlAttrSource extends Entity
{
    private static final long serialVersionUID = 20250225001L;

    private Long samlProviderId;
    private Long extLdapDirId;
    private Long orgId;

    /**
     * defAttributes returns this same array on every call, so a change to it would show in every
     * instance.
     */
    private static final String[] attributeNames = { "samlProviderID", "extLDAPDirID", "orgID" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public boolean hasIdAttribute()
    {
        return false;
    }

    @Override
    public String getKeyAttributes()
    {
        return "samlProviderID,extLDAPDirID,orgID";
    }

    public void setSamlProviderId(Long samlProviderId)
    {
        this.samlProviderId = samlProviderId;
    }

    public Long getSamlProviderId() {
        return samlProviderId;
    }

    public Long getExtLdapDirId()
    {
        return extLdapDirId;
    }

    public void setExtLdapDirId(Long extLdapDirId)
    {
        this.extLdapDirId = extLdapDirId;
    }

    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

}
