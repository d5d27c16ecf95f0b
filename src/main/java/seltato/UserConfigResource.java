/*
 * Reads and replaces the organization-wide user configuration of the session's organization. GET
 * loads the stored configuration and returns it as an attribute map. POST builds a new UserConfig
 * from the posted form values, saves it, makes the DAO refresh its stored copy, clears the cache,
 * and returns the map of the object it built. Both methods are rejected when isRedirectEnabled is
 * true, since this resource takes no ID; PUT is never allowed.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserConfig;

public class UserConfigResource extends RestRequestHandler
{

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethodsGetPost;
    }

    @Override
    protected void executeGet(AppContext userContext, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        // An ID in the path is refused as a wrong parameter count, because there is one
        // configuration per organization.
        if (isRedirectEnabled())
        {
            throw wrongParameterCountError();
        }
        resultMap = getUserConfig(userContext, con);
    }

    @Override
    protected void executePost(AppContext userContext, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            throw wrongParameterCountError();
        }
        resultMap = updateUserConfig(userContext, con);
    }

    @Override
    protected void executePut(AppContext userContext, Connection con)
            throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    /**
     * get user configuration data
     *
     * @param user Current user object
     * @param con  database connection
     * @return Map with user configuration data
     * @throws SQLException       if database communication fails
     * @throws StatusException    if database communication fails
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final Map<String, Object> getUserConfig(AppContext user, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        // check, if the user is allowed to get user configuration data
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration", user, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get user configuration.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        return userConfigToMap(loadUserConfig(getSessionOrgId(), user));
    }

    /**
     * update user configuration data
     *
     * @param user Current user object
     * @param con  database connection
     * @return Map with user configuration data
     * @throws SQLException       if database communication fails
     * @throws StatusException    if database communication fails
     * @throws ErrorCodeException in case of wrong parameters
     */
    private final Map<String, Object> updateUserConfig(AppContext user, Connection con)
            throws SQLException, StatusException, ErrorCodeException
    {
        //check, if the user is allowed to update user configuration data
        if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration", user, con))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update user configuration.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        // The order matters: save, then refresh the DAO's copy, then clear the cache, so later
        // reads see the new values.
        Long orgId = getSessionOrgId();
        // Passing true builds from an empty UserConfig rather than the organization defaults, so
        // every field missing from the post gets the fallback chosen below, not its earlier value.
        UserConfig uc = buildUserConfig(true, user, con);
        SecPkiSessionRegistry.getInstance().getUserConfigDao().saveUserConfig(uc, orgId);

        // Force a reload of the stored user configuration.
        SecPkiSessionRegistry.getInstance().getUserConfigDao().refreshUserConfig(orgId);

        clearCache();
        // Returns the object built from the request instead of re-reading the saved configuration.
        return userConfigToMap(uc);
    }

    /**
     * Converts a user configuration to a map of its attributes.
     */
    private static Map<String, Object> userConfigToMap(UserConfig uc)
    {
        return toDataMap(uc);
    }

    /**
     * Construct a UserConfig object based of the posted parameters.
     *
     * @param create         true, if this user configuration is created from scratch. Otherwise the configuration provided
     *                       for the organization is used as base.
     * @param userContext    Current user object
     * @param con            database connection
     * @return A fully filled UserConfig object.
     */
    private final UserConfig buildUserConfig(boolean create, AppContext userContext, Connection con)
    {
        final UserConfig uc;
        if (create)
        {
            uc = new UserConfig();
        }
        else
        {
            // Reached only when create is false; updateUserConfig always passes true.
            uc = UserConfigDao2.createDefaultConfig(getSessionOrgId());
        }
        // Organization, modifying user and change time are set whatever the posted values are.
        uc.setOrgId(getSessionOrgId());
        uc.setModifiedBy(getSessionUserId());
        uc.setDateChanged(new Date());

        // Collects property names of fields deliberately set to null; they are passed on only when
        // create is true, so those fields are named explicitly.
        final List<String> nullAttributes = new ArrayList<>();

        // Integer settings that are absent default to 0.
        Integer lockAfterInactive = getIntValue("lockafterinactive");
        if (lockAfterInactive == null)
        {
            lockAfterInactive = 0;
        }
        uc.setLockAfterInactive(lockAfterInactive);

        Integer delProfileAftrIna = getIntValue("delprofileaftrina");
        if (delProfileAftrIna == null)
        {
            delProfileAftrIna = 0;
        }
        uc.setDelProfileAftrIna(delProfileAftrIna);

        // Boolean.valueOf is true only for "true" in any case; an absent value, "1" or "yes" all
        // give false.
        uc.setInactiveByLogin(Boolean.valueOf(getStringValue("inactivebylogin")));
        uc.setCheckNullLastLogin(Boolean.valueOf(getStringValue("checknulllastlogin")));
        uc.setInactiveByBBS(Boolean.valueOf(getStringValue("inactivebybbs")));
        uc.setInactiveByNoDevice(Boolean.valueOf(getStringValue("inactivebynodevice")));

        Integer delExtUserAftrIna = getIntValue("delextuseraftrIna");
        if (delExtUserAftrIna == null)
        {
            delExtUserAftrIna = 0;
        }
        uc.setDelExtUserAftrIna(delExtUserAftrIna);

        Integer initUserStatus = getIntValue("inituserstatus");
        if (initUserStatus == null)
        {
            initUserStatus = 0;
        }
        uc.setInitUserStatus(initUserStatus);

        Integer initSecSignStatus = getIntValue("initsecsignstatus");
        if (initSecSignStatus == null)
        {
            initSecSignStatus = 0;
        }
        uc.setInitSecSignStatus(initSecSignStatus);

        uc.setSendCreatedMail(Boolean.valueOf(getStringValue("sendcreatedmail")));
        uc.setBlockOnMobDevices(Boolean.valueOf(getStringValue("blockonmobdevices")));
        uc.setOneMobDevicePerUsr(Boolean.valueOf(getStringValue("onemobdeviceperusr")));
        uc.setActivateRestoratn(Boolean.valueOf(getStringValue("activaterestoratn")));
        uc.setExpireRestoration(Boolean.valueOf(getStringValue("expirerestoration")));

        uc.setTrustDvcNeedForLgn(Boolean.valueOf(getStringValue("trustdvcneedforlgn")));

        uc.setShowClearerErrors(Boolean.valueOf(getStringValue("showclearererrors")));

        // This flag is looked up under two parameter names.
        uc.setAlwOnbrdWithtAuth(Boolean.valueOf(getStringValue("allowonboardingwithoutauth", "alwonbrdwithtauth")));

        uc.setFakePwLoginActive(Boolean.valueOf(getStringValue("fakepwloginactive")));

        Long secSignId_delBlcks = getLongValue("secsigniddeltypeid");
        if (secSignId_delBlcks == null)
        {
            // The deletion type defaults to 2 when absent, unlike the 0 used for the integer
            // settings above.
            secSignId_delBlcks = 2L;
        }
        uc.setSecSignIdDelTypeId(secSignId_delBlcks);
        uc.setDelBlckSecSMobDevs(Boolean.valueOf(getStringValue("delblcksecsmobdevs")));
        uc.setDelBlckSecSFidoCrd(Boolean.valueOf(getStringValue("delblcksecsfidocrd")));
        uc.setDelBlckSecSSmartCd(Boolean.valueOf(getStringValue("delblcksecssmartcd")));
        uc.setDelBlckSecSProfile(Boolean.valueOf(getStringValue("delblcksecsprofile")));
        uc.setDelBlckSecSHistory(Boolean.valueOf(getStringValue("delblcksecshistory")));
        uc.setDelBlckSecSRemSigA(Boolean.valueOf(getStringValue("delblcksecsremsiga")));
        uc.setDelBlckSecSWrkflow(Boolean.valueOf(getStringValue("delblcksecswrkflow")));
        uc.setDelBlckSecSSoftkey(Boolean.valueOf(getStringValue("delblcksecssoftkey")));
        uc.setDelBlckSecSCerts(Boolean.valueOf(getStringValue("delblcksecscerts")));
        uc.setDelBlckSecSPlugReg(Boolean.valueOf(getStringValue("delblcksecsplugreg")));
        uc.setDelBlckSecSDisRest(Boolean.valueOf(getStringValue("delblcksecsdisrest")));
        uc.setDelBlckSecSRemUsGr(Boolean.valueOf(getStringValue("delblcksecsremusgr")));
        uc.setDelBlckSecSDelPass(Boolean.valueOf(getStringValue("delblcksecsdelpass")));

        uc.setDelBlckSecSResTOTP(Boolean.valueOf(getStringValue("delblcksecsrestotp")));

        Long rstrMailSend_id = getLongValue("rstrmailsendsettid");
        if (rstrMailSend_id == null)
        {
            // Both restore settings default to 1 when their parameter is absent.
            rstrMailSend_id = 1L;
        }
        uc.setRstrMailSendSettId(rstrMailSend_id);

        Long rstrCodeTran_id = getLongValue("rstrcodetranchanid");
        if (rstrCodeTran_id == null)
        {
            rstrCodeTran_id = 1L;
        }
        uc.setRstrCodeTranChanId(rstrCodeTran_id);

        uc.setEnableUserContngnt(Boolean.valueOf(getStringValue("enableusercontngnt")));

        uc.setEnblPrflChngHstry(Boolean.valueOf(getStringValue("enblprflchnghstry")));

        Long dltUsgHistOlder = getLongValue("dltusagehistolder");
        // Zero and negative values are treated like absent ones. For example, 0 or -5 becomes null
        // and is recorded in nullAttributes, while 30 is kept.
        if (dltUsgHistOlder == null || dltUsgHistOlder <=0L)
        {
            dltUsgHistOlder = null;
            nullAttributes.add("dltUsageHistOlder");
        }
        uc.setDltUsageHistOlder(dltUsgHistOlder);

        Long dltTrHsOlder = getLongValue("dlttranshistolder");
        if (dltTrHsOlder == null || dltTrHsOlder <=0L)
        {
            dltTrHsOlder = null;
            nullAttributes.add("dltTransHistOlder");
        }
        uc.setDltTransHistOlder(dltTrHsOlder);

        String tosVersion = getStringValue("tosversion");
        // An empty string counts as absent, so a cleared form field stores null instead of "".
        if (tosVersion == null || tosVersion.isEmpty())
        {
            tosVersion = null;
            nullAttributes.add("tosVersion");
        }
        uc.setTosVersion(tosVersion);

        String tosUrl = getStringValue("tosurl");
        if (tosUrl == null  || tosUrl.isEmpty())
        {
            tosUrl = null;
            nullAttributes.add("tosUrl");
        }
        uc.setTosUrl(tosUrl);

        uc.setAlwAbsenceDate(Boolean.valueOf(getStringValue("alwabsencedate")));

        uc.setAlwAbsenceDelegate(Boolean.valueOf(getStringValue("alwabsencedelegate")));

        // Set only when building from scratch and at least one field was nulled; otherwise the
        // attribute stays as the constructor or default left it.
        if(create && !nullAttributes.isEmpty())
            uc.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));

        return uc;
    }


}
