/*
 * Holds the settings of a SAML identity provider: its name and endpoints, the name ID policy,
 * login flags, and which incoming attribute fills each user field such as email or company.
 * Setters store values as given. validate checks the required name, active flag and name ID
 * policy, and the length of three optional attribute names, throwing at the first problem. The
 * logoutUri field also serves as entity ID and metadata URL, so those three getters always agree.
 * setExcludedFields clears chosen attributes so that an update keeps their stored values.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SamlIdentityProv extends Entity
{
    private static final long serialVersionUID = 20230918001L;

    /**
     * name lives in this class, not the parent, because getName and setName are overridden to use
     * this field.
     */
    private String name;
    private String logoutUri;
    private String postLoginUri;
    private String ssoServiceUrl;
    private String assertConsAttr;

    private String nameIdPolicy;
    private String attrForUsername;
    /**
     * Boolean wrappers let these flags be null; isForceAuthn turns a null forceAuthn into false.
     */
    private Boolean forceAuthn;
    private Boolean isPassive;
    private Boolean signAssertion;

    /**
     * active is required by validate, while the other Boolean flags may stay null.
     */
    private Boolean active;

    private String attrForLastName;
    private String attrForFirstName;
    private String attrForEmail;
    private String attrForCountry;
    private String attrForState;
    private String attrForLocation;
    private String attrForDepartmnt;
    private String attrForCompany;
    private String attrForPosition;
    private String attrForUpn;
    private String attrForAdGuid;
    private String attrForAdSid;

    /**
     * orgId is not checked by validate and may stay null.
     */
    private Long orgId;

    /**
     * Twenty-four names; defAttributes returns this same array on every call, so a change to it
     * would show in every instance.
     */
    private static final String[] attributeNames = { "Name", "LogoutUri", "PostLoginUri", "SsoServiceUrl",
    "NameIdPolicy", "AttrForUsername", "AssertConsAttr", "ForceAuthn", "Active", "IsPassive",
    "attrForLastName", "attrForFirstName", "attrForEmail", "attrForCountry", "attrForState", "attrForLocation",
    "attrForDepartmnt", "attrForCompany", "attrForUpn", "attrForAdGuid", "attrForAdSid", "attrForPosition", "orgId", "metaDataUrl" };

    /**
     * Checks run in a fixed order and the first failure throws, so one call reports at most one
     * problem; fields not named below are not checked.
     */
    @Override
    public void validate() throws LookupException
    {
        // val is reused for each string checked below, so each block reads its own getter first.
        String val = getName();
        // Name is required and may hold at most 255 characters as counted by String.length: 255
        // passes, 256 throws VALUE_TOO_LONG.
        if( val == null )
            throw new LookupException(this, "Name", BoErrorType.MISSING_VALUE);
        if( val.length() > 255 )
            throw new LookupException( this, "Name", BoErrorType.VALUE_TOO_LONG );

        // Only the presence of the active flag is checked; false passes just as true does.
        if( getActive() == null )
            throw new LookupException(this, "active", BoErrorType.MISSING_VALUE);

        // NameIdPolicy is required like Name, with the same 255-character limit.
        val = getNameIdPolicy();
        if( val == null )
            throw new LookupException(this, "NameIdPolicy", BoErrorType.MISSING_VALUE);
        if( val.length() > 255 )
            throw new LookupException( this, "NameIdPolicy", BoErrorType.VALUE_TOO_LONG );

        // The three optional attribute names below may be null; when set, each is held to the same
        // 255 limit.
        val = getAttrForUpn();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "attrForUpn", BoErrorType.VALUE_TOO_LONG );

        val = getAttrForAdGuid();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "attrForAdGuid", BoErrorType.VALUE_TOO_LONG );

        val = getAttrForAdSid();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "attrForAdSid", BoErrorType.VALUE_TOO_LONG );
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName( String name)
    {
        this.name = name;
    }

    /**
     * Keeps the given fields out of an update: their values are set back to null, so the update
     * leaves the stored values as they are. Names that are no attribute of this BO are ignored.
     * @param fieldNames The attribute names.
     */
    public void setExcludedFields(String[] fieldNames)
    {
        // An empty array changes nothing; a null array throws NullPointerException in the loop.
        for (String fieldName : fieldNames)
            clearAttribute(fieldName);
    }

    public Boolean getActive()
    {
        return active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public Boolean getIsPassive()
    {
        return isPassive;
    }

    public void setIsPassive(Boolean isPassive)
    {
        this.isPassive = isPassive;
    }

    public Boolean getSignAssertion()
    {
        return signAssertion;
    }

    public void setSignAssertion(Boolean signAssertion)
    {
        this.signAssertion = signAssertion;
    }

    public void setForceAuthn( Boolean forceAuthn )
    {
        this.forceAuthn = forceAuthn;
    }

    /**
     * Unlike the Boolean getters here, this returns a primitive: null and false both give false,
     * and only TRUE gives true; final keeps subclasses from changing that mapping.
     */
    public final boolean isForceAuthn()
    {
        if( forceAuthn == null )
            return false;

        return forceAuthn;
    }

    public String getNameIdPolicy()
    {
        return nameIdPolicy;
    }

    /**
     * The parameter is named nameIdFormat, but the value goes to nameIdPolicy, the field validate
     * requires.
     */
    public void setNameIdPolicy( String nameIdFormat )
    {
        this.nameIdPolicy = nameIdFormat;
    }

    public String getAttrForUsername()
    {
        return attrForUsername;
    }

    public void setAttrForUsername( String userNameAttr )
    {
        this.attrForUsername = userNameAttr;
    }

    public String getAssertConsAttr()
    {
        return assertConsAttr;
    }

    public void setAssertConsAttr(String assertConsAttr)
    {
        this.assertConsAttr = assertConsAttr;
    }

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    public String getPostLoginUri()
    {
        return postLoginUri;
    }

    public void setPostLoginUri(String postLoginUri)
    {
        this.postLoginUri = postLoginUri;
    }

    public String getSsoServiceUrl()
    {
        return ssoServiceUrl;
    }

    public void setSsoServiceUrl(String ssoServiceUrl)
    {
        this.ssoServiceUrl = ssoServiceUrl;
    }

    public String getAttrForLastName()
    {
        return attrForLastName;
    }

    public void setAttrForLastName(String attrForLastName)
    {
        this.attrForLastName = attrForLastName;
    }

    public String getAttrForFirstName()
    {
        return attrForFirstName;
    }

    public void setAttrForFirstName(String attrForFirstName)
    {
        this.attrForFirstName = attrForFirstName;
    }

    public String getAttrForEmail()
    {
        return attrForEmail;
    }

    public void setAttrForEmail(String attrForEmail)
    {
        this.attrForEmail = attrForEmail;
    }

    public String getAttrForCountry()
    {
        return attrForCountry;
    }

    public void setAttrForCountry(String attrForCountry)
    {
        this.attrForCountry = attrForCountry;
    }

    public String getAttrForState()
    {
        return attrForState;
    }

    public void setAttrForState(String attrForState)
    {
        this.attrForState = attrForState;
    }

    public String getAttrForLocation()
    {
        return attrForLocation;
    }

    public void setAttrForLocation(String attrForLocation)
    {
        this.attrForLocation = attrForLocation;
    }

    public String getAttrForDepartmnt()
    {
        return attrForDepartmnt;
    }

    public void setAttrForDepartmnt(String attrForDepartmnt)
    {
        this.attrForDepartmnt = attrForDepartmnt;
    }

    public String getAttrForCompany()
    {
        return attrForCompany;
    }

    public void setAttrForCompany(String attrForCompany)
    {
        this.attrForCompany = attrForCompany;
    }

    /**
     * @return the position
     */
    public String getAttrForPosition()
    {
        return attrForPosition;
    }

    /**
     * @param position the position to set
     */
    public void setAttrForPosition(String position)
    {
        this.attrForPosition = position;
    }

    /**
     * @return the upn
     */
    public String getAttrForUpn()
    {
        return attrForUpn;
    }

    /**
     * @param upn the upn to set
     */
    public void setAttrForUpn(String upn)
    {
        this.attrForUpn = upn;
    }

    /**
     * @return the adGuid
     */
    public String getAttrForAdGuid()
    {
        return attrForAdGuid;
    }

    /**
     * @param adGuid the adGuid to set
     */
    public void setAttrForAdGuid(String adGuid)
    {
        this.attrForAdGuid = adGuid;
    }

    /**
     * @return the adSid
     */
    public String getAttrForAdSid()
    {
        return attrForAdSid;
    }

    /**
     * @param adSid the adSid to set
     */
    public void setAttrForAdSid(String adSid)
    {
        this.attrForAdSid = adSid;
    }

    /**
     * @return the provider id, the id of this row
     */
    public Long getProviderId()
    {
        return getId();
    }

    /**
     * @return the orgId
     */
    public Long getOrgId()
    {
        return orgId;
    }

    /**
     * @param orgId the orgId to set
     */
    public void setOrgId(Long orgId)
    {
        this.orgId = orgId;
    }

    public String getLogoutUri()
    {
        return logoutUri;
    }

    /**
     * The entity ID of the identity provider: its metadata URL, which the logoutUri attribute holds.
     */
    public String getEntityId()
    {
        return logoutUri;
    }

    /**
     * The metadata URL of the identity provider, which the logoutUri attribute holds.
     */
    public String getMetaDataUrl()
    {
        return logoutUri;
    }

    /**
     * This one field backs getLogoutUri, getEntityId and getMetaDataUrl, so setting it changes all
     * three results at once.
     */
    public void setLogoutUri(String logoutUri)
    {
        this.logoutUri = logoutUri;
    }

}
