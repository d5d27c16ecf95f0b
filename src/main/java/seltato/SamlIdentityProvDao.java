/*
 * Stores and looks up SAML identity provider configurations per organisation, and maps name ID
 * policy keywords to SAML name ID format URNs. Reads build an example object and run the inherited
 * query-by-example. Creation upserts a fully populated object, while updates pass a values object
 * and an ID-only match pattern to replaceBo. Every method works on a connection supplied by the
 * caller, and several wrap SQLException into StatusException with the criteria in the message.
 * findGlobalLoginProvider reads the organisation's global login settings to pick the provider that
 * setting names.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.SamlIdentityProv;

public class SamlIdentityProvDao extends BusinessLogic<SamlIdentityProv>
{
    public SamlIdentityProvDao( AppContext context,
                                SecAppServerThread session )
    {
        super( context, session );
    }

    /**
     * Looks up by primary key via findById; a missing row gives null after a verbose log, and an
     * SQLException propagates unchanged to the caller.
     */
    public SamlIdentityProv findProviderById( Long samlIdentityProvId, Connection conn ) throws StatusException, SQLException
    {
        SamlIdentityProv retObj = findById( samlIdentityProvId, conn );
        // The result is logged before the null check, so a missing provider shows as "Get null
        // ..." followed by the not-found message.
        String strLogText = "Get " + retObj + " from Saml identity provider table with id '" + samlIdentityProvId + "'";
        Logger.logVerbose( strLogText );

        if( retObj == null )
        {
            Logger.logVerbose( "No OIDC identity providers with id '" + samlIdentityProvId + "' found" );
            return null;
        }

        return retObj;
    }

    /**
     * All three criteria are copied onto the example as given, null included. A database error
     * becomes a StatusException carrying all three criteria, with the original exception as its
     * cause.
     */
    @NotNull public List<SamlIdentityProv> findByCriteria( String name, Boolean active, Long orgId, Connection connection) throws StatusException
    {
        String logTxt = "Get Saml identity providers from database with name='" + name + "', active=" + active + ", orgId=" + orgId;
        Logger.logVerbose( logTxt );

        SamlIdentityProv identityProv = new SamlIdentityProv();
        identityProv.setName( name );
        identityProv.setActive( active );
        identityProv.setOrgId( orgId );

        List<SamlIdentityProv> bo;

        try
        {
            bo = findByExample( identityProv, connection );
        }
        catch( SQLException ex )
        {
            throw new StatusException( "Could not query the SAML identity provider with name='" + name + "', active=" + active + ", orgId=" + orgId + " from the database: " + ex.getMessage(), ex );
        }

        if( bo.isEmpty() )
        {
            Logger.logVerbose( "No SAML identity providers with search criteria name='" + name + "', active=" + active + ", orgId=" + orgId + " found." );
            // Collections.emptyList() is immutable, so callers must copy the result before adding
            // to it; a non-empty result is the list from findByExample itself.
            return Collections.emptyList();
        }

        return bo;
    }

    @NotNull public List<SamlIdentityProv> findByOrg( Long orgId, Connection connection) throws StatusException
    {
        // Delegates with name and active null, so orgId is the only one of the three criteria
        // given a value.
        return findByCriteria( null, null, orgId, connection);
    }

    /**
     * Builds one SamlIdentityProv from the arguments as given, stores it with upsertBo, and
     * returns that same object. An SQLException becomes a StatusException with the cause attached;
     * the other declared exceptions pass through.
     */
    public SamlIdentityProv createIdentityProv( Long orgId, String name, String assertConsAttr, String nameIdPolicy, Boolean forceAuthn, Boolean forceAuthnType, Boolean signAssertion, String logoutUri, String postLoginUri,
                                                Boolean active, String attrForUsername, String attrForLastName, String attrForFirstName, String attrForEmail, String attrForCountry,
                                                String attrForState, String attrForLocation, String attrForDepartmnt, String attrForCompany, String attrForPosition, String attrForUpn,
                                                String attrForAdGuid, String attrForAdSid, String metadataUrl, Connection conn ) throws BoException, StatusException, LookupException
    {

        SamlIdentityProv idp = new SamlIdentityProv();
        idp.setOrgId( orgId );
        idp.setName( name );
        idp.setAssertConsAttr( assertConsAttr );
        idp.setNameIdPolicy( nameIdPolicy );
        idp.setForceAuthn( forceAuthn);
        idp.setSignAssertion( signAssertion );
        idp.setIsPassive( forceAuthnType );
        idp.setActive( active );
        idp.setPostLoginUri( postLoginUri );
        idp.setSsoServiceUrl( logoutUri );
        idp.setAttrForUsername( attrForUsername );
        idp.setAttrForLastName( attrForLastName );
        idp.setAttrForFirstName( attrForFirstName );
        idp.setAttrForEmail( attrForEmail );
        idp.setAttrForCountry( attrForCountry );
        idp.setAttrForState( attrForState );
        idp.setAttrForLocation( attrForLocation );
        idp.setAttrForDepartmnt( attrForDepartmnt );
        idp.setAttrForCompany( attrForCompany );
        idp.setAttrForPosition( attrForPosition );
        idp.setAttrForUpn( attrForUpn );
        idp.setAttrForAdGuid( attrForAdGuid );
        idp.setAttrForAdSid( attrForAdSid );
        idp.setLogoutUri( metadataUrl );

        try
        {
            upsertBo( idp, conn );
        }
        catch( SQLException ex )
        {
            throw new StatusException( "Could not create the SAML identity provider " + ex.getMessage(), ex );
        }
        return idp;
    }

    /**
     * Changes only the active flag. identityProv carries just the ID as the match pattern, and bo
     * carries just the new flag; replaceBo receives them values first, then pattern, as in
     * updateIdentityProv. The returned object is the values object, so this method sets only its
     * active field and does not return a reloaded row.
     */
    public SamlIdentityProv updateState( Boolean isActive, Long samlIdentityProvId, Connection conn) throws BoException, StatusException, LookupException, SQLException
    {
        SamlIdentityProv identityProv = new SamlIdentityProv();
        identityProv.setId( samlIdentityProvId );

        SamlIdentityProv bo = new SamlIdentityProv();
        bo.setActive( isActive );
        replaceBo( bo, identityProv, conn );

        Logger.logVerbose( "Updated the state of SamlIdentityProv with ID '" + samlIdentityProvId + "' to '" + (isActive ? "active" : "inactive") + "'." );
        return bo;
    }

    /**
     * Writes the given values to the provider row with that ID. Every field whose argument is
     * null, or empty for a string, is excluded, so its stored value stays. For example, name ""
     * with every other argument filled excludes only "name". orgId is never excluded, since it was
     * checked non-null.
     */
    public SamlIdentityProv updateIdentityProv( Long orgId, String name, String assertConsAttr, String nameIdPolicy, Boolean forceAuthn, Boolean isPassive, Boolean signAssertion, String postLoginUri, String logoutUri, String attrForUsername,
                                                String attrForLastName, String attrForFirstName, String attrForEmail, String attrForCountry, String attrForState, String attrForLocation, String attrForDepartmnt,
                                                String attrForCompany, String attrForPosition, String attrForUpn, String attrForAdGuid, String attrForAdSid, Long samlIdentityProvId, String metadataUrl, Connection conn ) throws BoException, StatusException, LookupException, SQLException
    {
        // Both checks come before any other work, so a missing ID throws StatusException without
        // touching the database.
        if (samlIdentityProvId == null)
        {
            throw new StatusException( "Cannot update SAML Identity Provider. SamlIdentityProviderId is null." );
        }

        if (orgId == null)
        {
            throw new StatusException( "Cannot update SAML Identity Provider. orgId is null." );
        }

        // Collects the field names to exclude from the update, each the field of bo that its value
        // is set to below. An empty string counts as missing, just like null, so an empty value
        // cannot overwrite a stored value.
        ArrayList<String> pathElems = new ArrayList<>();
        if( StringUtils.isNullOrEmpty( name ))
            pathElems.add( "name" );
        if( StringUtils.isNullOrEmpty( assertConsAttr ))
            pathElems.add( "assertConsAttr" );
        if( StringUtils.isNullOrEmpty( nameIdPolicy ))
            pathElems.add( "nameIdPolicy" );
        if( forceAuthn == null )
            pathElems.add( "forceAuthn" );
        if( isPassive == null )
            pathElems.add( "isPassive" );
        if( signAssertion == null )
            pathElems.add( "signAssertion" );
        if( StringUtils.isNullOrEmpty( logoutUri ))
            pathElems.add( "postLoginUri" );
        if( StringUtils.isNullOrEmpty( postLoginUri ))
            pathElems.add( "ssoServiceUrl" );
        if( StringUtils.isNullOrEmpty( attrForUsername ))
            pathElems.add( "attrForUsername" );
        if( StringUtils.isNullOrEmpty( attrForLastName ))
            pathElems.add( "attrForLastName" );
        if( StringUtils.isNullOrEmpty( attrForFirstName ))
            pathElems.add( "attrForFirstName" );
        if( StringUtils.isNullOrEmpty( attrForEmail ))
            pathElems.add( "attrForEmail" );
        if( StringUtils.isNullOrEmpty( attrForCountry ))
            pathElems.add( "attrForCountry" );
        if( StringUtils.isNullOrEmpty( attrForState ))
            pathElems.add( "attrForState" );
        if( StringUtils.isNullOrEmpty( attrForLocation ))
            pathElems.add( "attrForLocation" );
        if( StringUtils.isNullOrEmpty( attrForDepartmnt ))
            pathElems.add( "attrForDepartmnt" );
        if( StringUtils.isNullOrEmpty( attrForCompany ))
            pathElems.add( "attrForCompany" );
        if( StringUtils.isNullOrEmpty( attrForPosition ))
            pathElems.add( "attrForPosition" );
        if( StringUtils.isNullOrEmpty( attrForUpn ))
            pathElems.add( "attrForUpn" );
        if( StringUtils.isNullOrEmpty( attrForAdGuid ))
            pathElems.add( "attrForAdGuid" );
        if( StringUtils.isNullOrEmpty( attrForAdSid ))
            pathElems.add( "attrForAdSid" );
        if( StringUtils.isNullOrEmpty( metadataUrl ))
            pathElems.add( "logoutUri" );

        // The match pattern sets only the ID, so replaceBo targets that one row; orgId is not part
        // of the match and is written as a value instead.
        SamlIdentityProv example = new SamlIdentityProv();
        example.setId( samlIdentityProvId );

        SamlIdentityProv bo = new SamlIdentityProv();
        bo.setOrgId( orgId );
        bo.setName( name );
        bo.setAssertConsAttr( assertConsAttr );
        bo.setNameIdPolicy( nameIdPolicy );
        bo.setForceAuthn( forceAuthn );
        bo.setIsPassive( isPassive );
        bo.setSignAssertion( signAssertion );
        bo.setPostLoginUri( logoutUri );
        bo.setSsoServiceUrl( postLoginUri );
        bo.setAttrForUsername( attrForUsername );
        bo.setAttrForLastName( attrForLastName );
        bo.setAttrForFirstName( attrForFirstName );
        bo.setAttrForEmail( attrForEmail );
        bo.setAttrForCountry( attrForCountry );
        bo.setAttrForState( attrForState );
        bo.setAttrForLocation( attrForLocation );
        bo.setAttrForDepartmnt( attrForDepartmnt );
        bo.setAttrForCompany( attrForCompany );
        bo.setAttrForPosition( attrForPosition );
        bo.setAttrForUpn( attrForUpn );
        bo.setAttrForAdGuid( attrForAdGuid );
        bo.setAttrForAdSid( attrForAdSid );
        bo.setLogoutUri( metadataUrl );
        // With nothing to exclude, excludedFields stays unset, and every argument was non-null
        // and, for strings, non-empty.
        if( !pathElems.isEmpty() )
        {   //update only fields where the new value is filled
            bo.setExcludedFields( pathElems.toArray( new String[0] ) );
        }

        replaceBo( bo, example, conn );

        return bo;
    }

    /**
     * Deletes by primary key and returns the number of rows removed. A result of 0 means no
     * provider had that ID; it is logged rather than treated as an error. A null ID throws
     * StatusException before any query, and an SQLException is rethrown as StatusException with
     * the ID in the message.
     */
    public long deleteProvider( Long samlIdentityProvId, Connection conn) throws StatusException
    {
        if( samlIdentityProvId == null )
        {
            throw new StatusException( "Cannot delete SAML Identity provider. SAMLIdentityProvId is null." );
        }

        SamlIdentityProv identityProv = new SamlIdentityProv();
        identityProv.setId( samlIdentityProvId );

        long rowCount;

        try
        {
            rowCount = deleteBoCount( identityProv, conn );
            String strLogText = "Removed " + rowCount + " entries from SAML Identity Provider table with id '" + samlIdentityProvId + "'";
            Logger.logVerbose( strLogText );
        }
        catch( SQLException ex )
        {
            throw new StatusException( "Could not delete the SAML Identity Provider with id '" + samlIdentityProvId + "' " + ex.getMessage(), ex );
        }

        if( rowCount == 0 )
        {
            Logger.logVerbose( "No SAML Identity Providers found to delete" );
        }

        return rowCount;
    }

    /**
     * Reads the organisation's global login settings and returns the provider that the setting
     * names through getAutoRedirSamlPrvId. No setting gives null, and more than one throws
     * StatusException naming the count. Exactly one setting leads to a findById lookup of that
     * provider. A setting without a provider ID logs an error and returns null.
     */
    public SamlIdentityProv findGlobalLoginProvider(Long orgId, Connection conn) throws StatusException
    {
        // The settings DAO is created per call with this object's context and session, and it
        // queries on the same connection, so both reads share the caller's transaction.
        GlobLoginSettingDao globLoginSettingsDao = new GlobLoginSettingDao( context, session );
        List<GlobLoginSetting> globLoginSettings;

        try
        {
            globLoginSettings = globLoginSettingsDao.findByOrgId(orgId, conn);
        }
        catch( SQLException ex )
        {
            throw new StatusException( "Could not query the login settings for the SAML identity provider with Global Login Enabled " + ex.getMessage(), ex );
        }

        if( !globLoginSettings.isEmpty() )
        {
            // The first entry is read before the size check, but it is used only when the list
            // holds exactly one setting.
            GlobLoginSetting globLoginSetting = globLoginSettings.get( 0 );

            if( globLoginSettings.size() > 1 )
            {
                throw new StatusException( "There are " + globLoginSettings.size() + " global login settings for the SAML identity provider with Global Login Enabled with orgId " + orgId );
            }

            Long idpId = globLoginSetting.getAutoRedirSamlPrvId();
            Logger.logVerbose("Saml identity provider id: " + idpId );
            SamlIdentityProv retObj;

            try
            {
                retObj = findById( idpId, conn );
            }
            catch( SQLException ex )
            {
                throw new StatusException( "Could not find the Saml identity provider with Global Login Enabled " + ex.getMessage(), ex );
            }

            if( idpId == null )
            {
                Logger.logError( "Identity Provider for Global Login has no AutoRedirSamlPrvId" );
                return null;
            }

            return retObj;
        }
        else
        {
            Logger.logVerbose( "No Saml Identity Provider with Global Login Enabled has been found." );
            return null;
        }
    }


    @Override protected SamlIdentityProv newBo()
    {
        return new SamlIdentityProv();
    }


    /**
     * Maps a policy keyword to its SAML name ID format URN: "persistent" and "transient" to SAML
     * 2.0 formats, "emailAddress" and "unspecified" to SAML 1.1 formats. Matching is exact and
     * case-sensitive, so "Persistent" throws SamlException; a null policy makes the String switch
     * throw NullPointerException.
     */
    public static String toNameIdFormat( String nameIdPolicy ) throws SamlException
    {
        switch( nameIdPolicy )
        {
            case "persistent":
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
            case "emailAddress":
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            case "unspecified":
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
            case "transient":
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            default:
                throw new SamlException( "Policy '" + nameIdPolicy + "' could not be resolved or is not supported yet." );
        }
    }


}
