/*
 * Holds the settings of a SAML service provider within an organization: issuer, assertion consumer
 * URL, relay state, name ID format and source attribute, audience restriction, authentication
 * context, signing unit, and the text and logo shown at login. validate requires the name, issuer,
 * assertion consumer URL and name ID source attribute. It caps these and three optional strings at
 * 255 characters and stops at the first failure. getSecret and getKeyBytes always return null.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class SamlServiceProv extends Entity
{
    private static final long serialVersionUID = 20210503001L;

    private Long orgId;
    private String issuer;
    private String assertConsumerUrl;
    private String relayStateIdpInit;
    /**
     * nameIdFormatId, signUnitId, orgId and the login description are not checked by validate and
     * may stay null.
     */
    private Long nameIdFormatId;
    private String nameIdSrcAttrName;
    private String audienceRestrict;
    private String authnContextClsRef;
    private Long signUnitId;
    private String loginDescription;
    /**
     * The logo is kept as raw bytes; getLoginLogo and setLoginLogo pass the array itself, so a
     * later change to it is seen on both sides.
     */
    private byte[] loginLogo;

    /**
     * Name is listed though no field here holds it; getName comes from the parent class.
     */
    private static final String[] attributeNames =
    { "OrgID", "Name", "Issuer", "AssertConsumerUrl", "RelayStateIdpInit", "NameIdFormatId",
            "NameIdSrcAttrName", "AudienceRestrict", "AuthnContextClsRef", "SignUnitId",
            "LoginDescription", "LoginLogo" };

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

    /**
     * Each required string throws MISSING_VALUE when null, and each checked string throws
     * VALUE_TOO_LONG above 255 characters, so 255 passes and 256 fails; optional strings skip the
     * null check.
     */
    @Override
    public void validate() throws LookupException
    {
        String val = getName();
        if( val== null )
            throw new LookupException( this, "Name", BoErrorType.MISSING_VALUE );
        if( val.length() > 255 )
            throw new LookupException( this, "Name", BoErrorType.VALUE_TOO_LONG );
        // val is reused for every string, so each step reads its own getter before testing it.
        val = getIssuer();
        if( val== null )
            throw new LookupException(this, "Issuer", BoErrorType.MISSING_VALUE );
        if( val.length() > 255 )
            throw new LookupException(this, "Issuer", BoErrorType.VALUE_TOO_LONG );
        val = getAssertConsumerUrl();
        if( val== null )
            throw new LookupException( this, "AssertConsumerUrl", BoErrorType.MISSING_VALUE );
        if( val.length() > 255 )
            throw new LookupException( this, "AssertConsumerUrl", BoErrorType.VALUE_TOO_LONG );
        val = getRelayStateIdpInit();
        // RelayStateIdpInit may be null; when set, it must fit in 255 characters.
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "RelayStateIdpInit", BoErrorType.VALUE_TOO_LONG );
        // The order decides which error is reported: with the issuer and the name ID source
        // attribute both null, the issuer error is thrown.
        val = getNameIdSrcAttrName();
        if( val== null )
            throw new LookupException( this, "NameIdSrcAttrName", BoErrorType.MISSING_VALUE );
        if( val.length() > 255 )
            throw new LookupException( this, "NameIdSrcAttrName", BoErrorType.VALUE_TOO_LONG );
        val = getAudienceRestrict();
        // The audience restriction and the authentication context class reference are optional in
        // the same way.
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "AudienceRestrict", BoErrorType.VALUE_TOO_LONG );
        val = getAuthnContextClsRef();
        if( val != null && val.length() > 255 )
            throw new LookupException( this, "AuthnContextClsRef", BoErrorType.VALUE_TOO_LONG );
    }

    public Long getOrgId()
    {
        return orgId;
    }

    public void setOrgId( Long orgId )
    {
        this.orgId = orgId;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public void setIssuer( String issuer )
    {
        this.issuer = issuer;
    }

    public String getAssertConsumerUrl()
    {
        return assertConsumerUrl;
    }

    public void setAssertConsumerUrl( String assertConsumerUrl )
    {
        this.assertConsumerUrl = assertConsumerUrl;
    }

    public String getRelayStateIdpInit()
    {
        return relayStateIdpInit;
    }

    public void setRelayStateIdpInit( String relayStateIdpInit )
    {
        this.relayStateIdpInit = relayStateIdpInit;
    }

    public Long getNameIdFormatId()
    {
        return nameIdFormatId;
    }

    public void setNameIdFormatId( Long nameIdFormatId )
    {
        this.nameIdFormatId = nameIdFormatId;
    }

    public String getNameIdSrcAttrName()
    {
        return nameIdSrcAttrName;
    }

    public void setNameIdSrcAttrName( String nameIdSrcAttrName )
    {
        this.nameIdSrcAttrName = nameIdSrcAttrName;
    }

    public String getAudienceRestrict()
    {
        return audienceRestrict;
    }

    public void setAudienceRestrict( String audienceRestrict )
    {
        this.audienceRestrict = audienceRestrict;
    }

    public String getAuthnContextClsRef()
    {
        return authnContextClsRef;
    }

    public void setAuthnContextClsRef( String authnContextClsRef )
    {
        this.authnContextClsRef = authnContextClsRef;
    }

    public Long getSignUnitId()
    {
        return signUnitId;
    }

    public void setSignUnitId( Long signUnitId )
    {
        this.signUnitId = signUnitId;
    }

    public String getLoginDescription()
    {
        return loginDescription;
    }

    public void setLoginDescription( String loginDescription )
    {
        this.loginDescription = loginDescription;
    }

    public byte[] getLoginLogo()
    {
        return loginLogo;
    }

    public void setLoginLogo( byte[] loginLogo )
    {
        this.loginLogo = loginLogo;
    }

    /**
     * A SAML service provider shares no secret with the server (its messages are signed), so there is none.
     */
    public String getSecret()
    {
        return null;
    }

    /**
     * A SAML service provider has no shared key with the server (see getSecret), so there is none.
     */
    public byte[] getKeyBytes()
    {
        return null;
    }

}
