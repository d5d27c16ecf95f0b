/*
 * Describes one attribute a SAML provider sends in its response: a name, an optional source
 * attribute or fixed value, and flags for multiple values and for which kinds of groups feed it.
 * validate requires only the name and limits the name, source attribute name and fixed value to
 * 255 characters, throwing at the first failure; everything else is stored as given.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/** Class for response attributes for SAML providers. */
public class SamlRespAttrib extends Entity
{
    private static final long serialVersionUID = 20210510001L;

    private Long orgId;
    private String sourceAttrName;
    private String fixedAttrValue;
    /**
     * The four flags are Boolean wrappers, so each may be null, and validate checks none of them.
     */
    private Boolean multiValue;
    private Boolean useInternalGroups;
    private Boolean useExternalGroups;
    private Boolean useMappedGroups;

    /**
     * Name is listed though this class has no name field; getName and setName come from the parent
     * class.
     */
    private static final String[] attributeNames =
    { "OrgId", "Name", "SourceAttrName", "FixedAttrValue", "MultiValue", "UseInternalGroups",
      "UseExternalGroups", "UseMappedGroups" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException
    {
        // Name comes from the inherited getName: null throws MISSING_VALUE, and 256 characters
        // throw VALUE_TOO_LONG while 255 pass.
        String val = getName();
        if( val== null )
            throw new LookupException( this, "Name", BoErrorType.MISSING_VALUE );
        if( val.length() > 255 )
            throw new LookupException( this, "Name", BoErrorType.VALUE_TOO_LONG );
        // The source attribute name and the fixed value are optional: null passes, and only their
        // length is checked.
        val = getSourceAttrName();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "SourceAttrName", BoErrorType.VALUE_TOO_LONG );
        val = getFixedAttrValue();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "FixedAttrValue", BoErrorType.VALUE_TOO_LONG );
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId( Long orgId )
    {
        this.orgId = orgId;
    }

    public String getSourceAttrName()
    {
        return sourceAttrName;
    }

    public void setSourceAttrName( String sourceAttrName )
    {
        this.sourceAttrName = sourceAttrName;
    }

    public String getFixedAttrValue()
    {
        return fixedAttrValue;
    }

    public void setFixedAttrValue( String fixedAttrValue )
    {
        this.fixedAttrValue = fixedAttrValue;
    }

    public Boolean getMultiValue()
    {
        return multiValue;
    }

    public void setMultiValue( Boolean multiValue )
    {
        this.multiValue = multiValue;
    }

    public Boolean getUseInternalGroups()
    {
        return useInternalGroups;
    }

    public void setUseInternalGroups( Boolean useInternalGroups )
    {
        this.useInternalGroups = useInternalGroups;
    }

    public Boolean getUseExternalGroups()
    {
        return useExternalGroups;
    }

    public void setUseExternalGroups( Boolean useExternalGroups )
    {
        this.useExternalGroups = useExternalGroups;
    }

    public Boolean getUseMappedGroups()
    {
        return useMappedGroups;
    }

    public void setUseMappedGroups( Boolean useMappedGroups )
    {
        this.useMappedGroups = useMappedGroups;
    }
}
