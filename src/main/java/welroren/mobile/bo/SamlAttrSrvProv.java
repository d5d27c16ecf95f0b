/*
 * Associates a SAML service provider with a SAML response attribute through their two ids, as an
 * AccessAssociation. validate requires both ids, the pair of ids is the key, and both entity
 * accessors return null, so in this class the two ids alone carry the link.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;

public class SamlAttrSrvProv extends AccessAssociation
{
    private static final long serialVersionUID = 20170714001L;

    private Long samlServiceProvId;
    private Long samlRespAttribId;

    private static final String[] attributeNames = { "SamlServiceProvId", "SamlRespAttribId" };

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
        // The service provider id is checked first, so when both ids are null the error names
        // SamlServiceProvId.
        if( getSamlServiceProvId()== null )
            throw new LookupException(this, "SamlServiceProvId", BoErrorType.MISSING_VALUE);
        if( getSamlRespAttribId()== null )
            throw new LookupException(this, "SamlRespAttribId", BoErrorType.MISSING_VALUE);
    }

    public Long getSamlServiceProvId()
    {
        return samlServiceProvId;
    }

    public void setSamlServiceProvId(Long samlServiceProvId)
    {
        this.samlServiceProvId = samlServiceProvId;
    }

    public Long getSamlRespAttribId()
    {
        return samlRespAttribId;
    }

    public void setSamlRespAttribId(Long samlRespAttribId)
    {
        this.samlRespAttribId = samlRespAttribId;
    }

    /* (non-Javadoc)
     * @see seltato.Entity#getKeyAttributes()
     */
    @Override
    public String getKeyAttributes()
    {
        return "samlServiceProvId,samlRespAttribId";
    }

    /**
     * Callers get null here and from getSecondEntity; neither linked object is held by this class.
     */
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
