/*
 * Associates a user group with a SAML service provider through their two ids, as an
 * AccessAssociation. validate requires both ids, the pair of ids is the key, and both entity
 * accessors return null, so in this class the two ids alone describe the link.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;

public class SamlSPUserGroup extends AccessAssociation
{
    private static final long serialVersionUID = 20171016001L;

    private Long userGroupId;
    private Long samlServiceProvId;

    /**
     * defAttributes returns this same two-name array on every call.
     */
    private static final String[] attributeNames = { "userGroupId", "SamlServiceProvID" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    /* (non-Javadoc)
     * @see seltato.Entity#validate()
     */
    @Override
    public void validate() throws LookupException
    {
        // The user group id is checked first, so when both ids are missing the error names
        // userGroupId.
        if( getUserGroupId()== null )
            throw new LookupException(this, "userGroupId", BoErrorType.MISSING_VALUE);
        if( getSamlServiceProvId()== null )
            throw new LookupException(this, "samlServiceProvID", BoErrorType.MISSING_VALUE);
    }

    public Long getUserGroupId()
    {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId)
    {
        this.userGroupId = userGroupId;
    }

    public Long getSamlServiceProvId()
    {
        return samlServiceProvId;
    }

    public void setSamlServiceProvId(Long samlServiceProvId)
    {
        this.samlServiceProvId = samlServiceProvId;
    }

    /* (non-Javadoc)
     * @see seltato.Entity#getKeyAttributes()
     */
    @Override
    public String getKeyAttributes()
    {
        return "userGroupId,samlServiceProvID";
    }

    @Override
    public Entity getFirstEntity()
    {
        return null;
    }

    @Override
    public Entity getSecondEntity()
    {
        return null;
    }


}
