package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * REST resource that collects SecSignID user details section by section according to the requested
 * info params. The device and id profile fields are filled by collectUserDetails as a side effect,
 * so they reflect the last call.
 */
public class SecSignIdRestResource extends UserRestResource
{
  private boolean adminPwdChange;

  private boolean blockMobDevice;

  private boolean canUnblockDevices;

  private IdProfileConf idProfileConf;

  private UserConfig userConfig;


  /**
   * Collects all user details for the given secsign id.
   *
   * @param pSecSignID
   *          The secsign id.
   * @param pProviderSupplier
   *          the current provider supplier.
   * @param pConnection
   *          The database connection.
   *
   * @return The user details.
   *
   * @throws ErrorCodeException
   *           if an error occurs.
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if an error occurs.
   *
   */
  private final Map<String, Object> collectUserDetails(SecSignID pSecSignID, AppContext pProviderSupplier, Connection pConnection)
                                                                                                                                  throws SQLException,
                                                                                                                                  ErrorCodeException,
                                                                                                                                  StatusException

  {
    // The caller's rights are split three ways. isAdmin holds the getUserDetails permission;
    // isSameUser means the requested ID belongs to the session user, compared case-insensitively;
    // the combined flag is used by most sections.
    boolean isAdmin = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails", (ProviderSupplier) pProviderSupplier, pConnection);
    boolean isSameUser = pSecSignID.getUserName().equalsIgnoreCase(accessChecker.getCurrentUserName());
    final boolean isAdminOrSameUser = isAdmin || isSameUser;

    // Anyone who is neither admin nor the same user must hold at least one of the detail
    // permissions. Otherwise the request is refused before any data is read.
    if (!isAdminOrSameUser && !accessChecker.hasPermission(RestPermissions.userDetailsMethods, pProviderSupplier, pConnection))
    {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get any details of a SecSign ID.",
                                   403);
    }

    Map<String, Object> lReturnMap = new HashMap<String, Object>();
    Map<String, Object> lUserDetails = new HashMap<String, Object>();

    // The base SecSignID block is returned only to admins or the user themselves. There is no
    // separate permission and no 403 for it.
    if (hasInfoParam("secsignid") && isAdminOrSameUser)
    {
      Map<String, Object> lSecSignIdDetails = secSignIdToMap(pSecSignID);

      // The shadow record is only looked up for callers who may reset the password or migrate the
      // ID.
      if (hasRestPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", pProviderSupplier, pConnection)
          || hasRestPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", pProviderSupplier, pConnection))
      {
        SecSignIDShadowDao lSecSignIDShadowDao =
                                               new SecSignIDShadowDao(pProviderSupplier, getAuthContext());
        try
        {
          SecSignIDShadow lSecSignIDShadow = lSecSignIDShadowDao.findShadow(pSecSignID.getId(),
                                                                            pConnection);

          if (lSecSignIDShadow != null)
          {
            Map<String, Object> lShadowMap = shadowToMap(lSecSignIDShadow);
            lShadowMap.put("shadowactiontype", lSecSignIDShadow.getShadowActionType());
            lSecSignIdDetails.put("shadow", lShadowMap);
          }
        }
        catch (StatusException e)
        {
          // A StatusException with status 2 only means that no shadow is returned, so the "shadow"
          // entry is left out. Any other status aborts the whole request.
          if (e.getStatus() != 2)
          {
            throw e;
          }
        }
      }

      final Integer[] lAllowedLoginMethodsIntArr =
                                                 getAllowedLoginMethods(pSecSignID.getUserName(),
                                                                        pProviderSupplier,
                                                                        pConnection);

      // Arrays.toString renders {1, 3} as "[1, 3]". The surrounding brackets are handed to
      // stripDelimiters so the stored value is the bare list.
      lSecSignIdDetails.put("loginmethodids",
                            StringUtils.stripDelimiters(Arrays.toString(lAllowedLoginMethodsIntArr),
                                                        '[',
                                                        ']'));

      // The names array is filled in the same order as the ids, so "loginmethodsnames" lines up
      // position by position with "loginmethodids".
      String[] lAllowedLoginMethodsStrArr = new String[lAllowedLoginMethodsIntArr.length];
      for (int i = 0; i < lAllowedLoginMethodsIntArr.length; i++)
      {
        lAllowedLoginMethodsStrArr[i] = LoginType.getTypeName(lAllowedLoginMethodsIntArr[i].intValue());
      }

      lSecSignIdDetails.put("loginmethodsnames",
                            String.join(", ", lAllowedLoginMethodsStrArr));

      lUserDetails.put("secsignid", lSecSignIdDetails);
    }

    // Every info section below follows the same rule. If the caller is allowed, the section is
    // added. If not, and this was the only info param requested, a 403 is thrown. If not, and
    // other params were requested, the section is silently left out.
    if (hasInfoParam("password"))
    {
      // Password, restoration, payment, person and shipping address data are gated on isAdmin
      // rather than isAdminOrSameUser. A user reading their own ID still needs the explicit
      // permission for these.
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        final Map<String, Object> lPasswordMap = new HashMap<String, Object>();
        lPasswordMap.put("ldaplogin", accessChecker.hasLdapDir());

        // is the user logged in via oidc?
        lPasswordMap.put("oidclogin", AbstractServerSession.isIdentityBrokerSession(accessChecker));

        // does the requested secsign id belong to the session user?
        lPasswordMap.put("iscurrentsecsignid", isSameUser);

        lUserDetails.put("password", lPasswordMap);
      }
      else if (isOnlyInfoParam("password"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get password details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("restoration"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The access token is checked against the ID before any restoration info is gathered.
        AccessTokenResource.checkAccessToken(pSecSignID,
                                             "SecSignIdDevice",
                                             getParameter(new String[] { "accesstoken" }),
                                             accessChecker,
                                             pConnection);

        lUserDetails.put("restoration", getRestorationInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("restoration"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get restoration details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("totp"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("totp", TotpHandler.buildTotpQrCode(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("totp"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get TOTP details of secsign id user.",
                                     403);
      }
    }

    // Either "groups" or "usergroups" enables this section, and the result is always stored under
    // "groups".
    final boolean bCanGetUserGroups = hasInfoParam("groups") || hasInfoParam("usergroups");

    if (bCanGetUserGroups)
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("groups", getUserGroups(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("groups"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get usergroups details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("devices"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("devices", getMobileDevices(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("devices"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get devices details of secsign id user.",
                                     403);
      }

      // These permissions are evaluated whenever devices are requested, even if the devices
      // section itself was denied above. The update permission implies both block and unblock.
      boolean canUpdate = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
                                                      (ProviderSupplier) pProviderSupplier,
                                                      pConnection);
      boolean canBlock = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
                                                     (ProviderSupplier) pProviderSupplier,
                                                     pConnection);
      boolean canUnblock = accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
                                                       (ProviderSupplier) pProviderSupplier,
                                                       pConnection);

      // The fields are only assigned here, so when devices are not requested they keep whatever
      // value they already had.
      blockMobDevice = canUpdate || canBlock;
      canUnblockDevices = canUpdate || canUnblock;
    }

    // Contingent and payment sections are skipped entirely when user contingents are disabled in
    // userConfig, even for admins, and no 403 is raised. userConfig must be set before this method
    // runs.
    if (hasInfoParam("usercontingent") && userConfig.getEnableUserContngnt())
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("usercontingent", getContingentInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("usercontingent"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get user contingent details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("paymentinf") && userConfig.getEnableUserContngnt())
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingentType",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("paymentinf", getPaymentUserInfo(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("paymentinf"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get payment user info details of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("person"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("person", getContactAndPersonData(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("person"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get person data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("idprofile"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        Map<String, Object> lProfileMap = getIdProfile(pSecSignID, pProviderSupplier, pConnection);

        lProfileMap.put("ldapprofile", accessChecker.hasLdapDir());

        // is the user logged in via oidc?
        lProfileMap.put("oidcprofile", AbstractServerSession.isIdentityBrokerSession(accessChecker));
        
        // does the requested secsign id belong to the session user?
        lProfileMap.put("iscurrentsecsignid", isSameUser);

        lUserDetails.put("idprofile", lProfileMap);
      }
      else if (isOnlyInfoParam("idprofile"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get idprofile data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("shippingaddress"))
    {
      if (isAdmin
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("shippingaddress",
                         getShippingAddressService().getShippingAddress(pSecSignID, (IdProfile) null, pConnection));
      }
      else if (isOnlyInfoParam("shippingaddress"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get shippding address data of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("status"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("status", getUserStatus(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("status"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get status of secsign id user.",
                                     403);
      }
    }

    if (hasInfoParam("extdata"))
    {
      boolean canGetExtUsername = isAdminOrSameUser
                                  || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                                                                 (ProviderSupplier) pProviderSupplier,
                                                                 pConnection);

      boolean canGetExtDocuSignDSAUsername = isAdminOrSameUser
                                             || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
                                                                            (ProviderSupplier) pProviderSupplier,
                                                                            pConnection);

      // Because both ext-username flags already include isAdminOrSameUser, the user themselves
      // always gets the external data.
      if (isAdmin || accessChecker.hasPermission(fullAccessRightNames, pProviderSupplier, pConnection) || canGetExtUsername
          || canGetExtDocuSignDSAUsername)
      {
        KeyValuePair<Map<String, Object>, String> lExtPersonDataMapAndExtGuids = getExtPersonData(pSecSignID,
                                                                                                  pProviderSupplier,
                                                                                                  pConnection);

        lUserDetails.put("extdata", lExtPersonDataMapAndExtGuids.getKey());

        // The external GUIDs are returned separately, wrapped in their own map under "extguids"
        // inside "extguidmap".
        String lExtGuids = lExtPersonDataMapAndExtGuids.getValue();
        final Map<String, Object> lExtGuidsMap = new HashMap<String, Object>();
        lExtGuidsMap.put("extguids", lExtGuids);
        lUserDetails.put("extguidmap", lExtGuidsMap);
      }
      else if (isOnlyInfoParam("extdata"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of external person data id user.",
                                     403);
      }
    }

    if (hasInfoParam("remsigaccounts"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("remsigaccounts", getRemoteSignatureAccounts(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("remsigaccounts"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get details of remote signature accounts of user.",
                                     403);
      }
    }

    if (hasInfoParam("certificate"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The pair's key holds the soft key certificates and its value the smartcard certificates.
        KeyValuePair<?, ?> lCerts = getCertificates(pSecSignID.getUserIdId(),
                                                    pProviderSupplier,
                                                    pConnection);

        lUserDetails.put("softkeycertificates", lCerts.getKey());
        lUserDetails.put("smartcardcertificates", lCerts.getValue());
      }
      else if (isOnlyInfoParam("certificate"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of certificates of user.",
                                     403);
      }
    }

    if (hasInfoParam("bbs"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("bbs", getBbsExportData(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("bbs"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details bbs dates of user.",
                                     403);
      }
    }

    if (hasInfoParam("statistics"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("statistics", getUserStatistics(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("statistics"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get statistics of user.",
                                     403);
      }
    }

    if (containsInfoParam("pwdstatistics"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("pwdstatistics", getPasswordStatistics(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("pwdstatistics"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get password statistics of user.",
                                     403);
      }
    }

    if (containsInfoParam("history"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", (ProviderSupplier) pProviderSupplier, pConnection))
      {
        lUserDetails.put("history", getHistory(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("history"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get history of user.",
                                     403);
      }
    }

    if (hasInfoParam("sigimages"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
                                         (ProviderSupplier) pProviderSupplier, pConnection))
      {
        // The info param is "sigimages", but the result is stored under "sigimglist".
        lUserDetails.put("sigimglist", getSignatureImages(pSecSignID.getUserIdId(), pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("sigimages"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of signature images of user.",
                                     403);
      }
    }

    if (hasInfoParam("dltgraceperiod"))
    {
      if (isAdminOrSameUser
          || accessChecker.hasPermission("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod",
                                         (ProviderSupplier) pProviderSupplier,
                                         pConnection))
      {
        lUserDetails.put("dltgraceperiod", getDeletionGracePeriod(pSecSignID, pProviderSupplier, pConnection));
      }
      else if (isOnlyInfoParam("dltgraceperiod"))
      {
        throw new ErrorCodeException("User '" + accessChecker.getUserName()
                                     + "' is not allowed to get deletion grace period details of secsign id user.",
                                     403);
      }
    }

    // This is the only 403 not tied to a single section. It fires only when nothing was collected,
    // the caller is neither admin nor the same user, no info params were given at all, and the RA
    // admin check also fails. A request whose info params were all silently denied therefore
    // returns an empty details map rather than an error.
    if (MapValues.isMapEmpty(lUserDetails) && !isAdminOrSameUser && !hasInfoParams() && !isAccessibleByRaAdmin(pSecSignID, pConnection))
    {
      throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of secsign id user.",
                                   403);
    }

    // The details are keyed by the user name of the requested ID, so the result always holds
    // exactly one entry.
    lReturnMap.put(pSecSignID.getUserName(), lUserDetails);

    // idProfileConf is rebuilt on every call and is not part of the returned map. It starts from
    // defaults and then takes the index values of the session org's profile config.
    IdProfileConf lIdProfileConf = currentSession().getIdProfileConf(getSessionOrgId());

    // copy all none visible attributes from orgid idprofile config
    idProfileConf = new IdProfileConf();
    idProfileConf.setAllFieldsToDefaults();
    idProfileConf.copyIndexValues(lIdProfileConf);

    // The user status bar setting is always taken from the org config, whichever branch follows.
    idProfileConf.setShowUserStatusBar(lIdProfileConf.getShowUserStatusBar());

    // When the org config hides elements for admins, its attributes are copied over wholesale, and
    // the per-permission narrowing below is skipped.
    if (SoapRequestUtils.isExactlyTrue(lIdProfileConf.getHideElemsForAdmin()))
    {
      BusinessLogic.copyAttributesWithPrefix((BusinessObject) lIdProfileConf, (BusinessObject) idProfileConf, (String) null);
    }
    else if (getParamCount() >= 1 && SoapRequestUtils.bothNonNullEqual(accessChecker.getCurrentUserName(),
                                                                       getParam(0)))
    {
      if (!lIdProfileConf.getShowCertificates()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowCertificates(false);
      }

      if (!lIdProfileConf.getShowSigImages()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowSigImages(false);
      }

      if (!lIdProfileConf.getShowTOTPInDetails()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowTOTPInDetails(false);
      }

      if (!lIdProfileConf.getShowFidoInDetails()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowFidoInDetails(false);
      }

      if (!lIdProfileConf.getShowSmartcard()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowSmartcard(false);
      }

      if (!lIdProfileConf.getShowUserContgnt()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserContgnt(false);
      }

      if (!lIdProfileConf.getShowTSPQuota()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowTSPQuota(false);
      }

      if (!lIdProfileConf.getShowRemSigAccnts()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowRemSigAccnts(false);
      }

      if (!lIdProfileConf.getShowDevices()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowDevices(false);
      }

      if (!lIdProfileConf.getShowUserGroups()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserGroups(false);
      }

      if (!lIdProfileConf.getShowExtPersonData()
          && !accessChecker.hasPermission(accessRightNames, pProviderSupplier, pConnection))
      {
        idProfileConf.setShowExtPersonData(false);
      }

      if (!lIdProfileConf.getShowExtendedData()
          && !accessChecker.hasPermission(fullAccessRightNames, pProviderSupplier, pConnection))
      {
        idProfileConf.setShowExtendedData(false);
      }

      if (!lIdProfileConf.getShowUserStatus()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowUserStatus(false);
      }

      // History stays visible if the caller holds either the history or the statistics permission.
      if (!lIdProfileConf.getShowHistory()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory", (ProviderSupplier) pProviderSupplier, pConnection)
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowHistory(false);
      }

      if (!lIdProfileConf.getShowPassword()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowPassword(false);
      }

      if (!lIdProfileConf.getShowRestoration()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowRestoration(false);
      }

      if (!lIdProfileConf.getShowProfileData()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowProfileData(false);
      }

      if (!lIdProfileConf.getShowPersonData()
          && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
                                          (ProviderSupplier) pProviderSupplier,
                                          pConnection))
      {
        idProfileConf.setShowPersonData(false);
      }
    }

    return lReturnMap;
  }


  /**
   * Collects the remote signature accounts of the given secsign id, keyed by account id.
   *
   * @param pSecSignID
   *          object
   * @param pProviderSupplier
   *          {@link AppContext} object
   * @param pConnection
   *          database connection
   *
   * @return descriptive {@link Map}
   *
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if a database error occurs.
   *
   */
  private final Map<String, Object> getRemoteSignatureAccounts(SecSignID pSecSignID,
                                                               AppContext pProviderSupplier,
                                                               Connection pConnection) throws StatusException,
                                                                                       SQLException
  {
    Logger.logInfo("Get remote signature accounts of secsign id '" + pSecSignID + "'");

    RemSigProvAccntManager lRemSigProvAccntManager = new RemSigProvAccntManager(pProviderSupplier,
                                                                                getAuthContext());

    // Only accounts of the session org are returned.
    List<RemSigProvAccnt> lAccounts = lRemSigProvAccntManager.findAccountsForUser(pSecSignID.getUserIdId(),
                                                                                  getSessionOrgId(),
                                                                                  pConnection);

    // LinkedHashMap keeps the order returned by findAccountsForUser. Keys are account ids as
    // strings, and an empty account list gives an empty map.
    Map<String, Object> lReturnMap = new LinkedHashMap<String, Object>();

    for (RemSigProvAccnt lAccount : lAccounts)
    {
      Map<String, Object> lAccountMap = remSigAccountToMap(lAccount);
      lAccountMap.put("remsigprovidername", RemSigProvTypeService.providerName(lAccount.getProviderType()));

      lReturnMap.put(lAccount.getId().toString(), lAccountMap);
    }

    return lReturnMap;
  }


  /**
   * Collects status, login and transaction statistics of the given secsign id.
   *
   * @param pSecSignID
   *          object
   * @param pProviderSupplier
   *          {@link AppContext} object
   * @param pConnection
   *          database connection
   *
   * @return descriptive {@link Map}
   *
   * @throws StatusException
   *           if an error occurs.
   * @throws SQLException
   *           if an error occurs.
   * @throws ErrorCodeException
   *           if an error occurs.
   *
   */
  private final Map<String, Object> getUserStatistics(SecSignID pSecSignID,
                                                      AppContext pProviderSupplier,
                                                      Connection pConnection) throws StatusException,
                                                                              SQLException,
                                                                              ErrorCodeException
  {
    // Dates that cannot be found are stored as null rather than left out, so callers can rely on
    // the keys being present.
    Logger.logInfo("Get user statistics of secsign id '" + pSecSignID + "'");

    Map<String, Object> lReturnMap = new HashMap<String, Object>();

    long lBegin = System.currentTimeMillis();

    UserStatusHistoryService lUserStatusHistoryService = new UserStatusHistoryService(pProviderSupplier,
                                                                                      getAuthContext());

    UserStatusService lUserStatusService =
                                         new UserStatusService(pProviderSupplier,
                                                               getAuthContext());


    // whether the last unfreeze date has to be taken from the last activation
    boolean bLastUnfrozenFromStatus = false;

    // last frozen date
    Date lLastFrozenDate = pSecSignID.getLastFreezeDate();
    lReturnMap.put("lastfrozendate", lLastFrozenDate);

    // set last unfrozen date to null, if user was and is not frozen
    if (lLastFrozenDate == null)
    {
      // The key is stored explicitly as null so that it is always present in the result.
      lReturnMap.put("lastunfrozen", null);
    }
    else
    {
      // try to get the first unfreeze status after last freeze date
      UserStatus lUnfreezeStatus;
      try
      {
        lUnfreezeStatus = lUserStatusHistoryService.getFirstUserStatusOfTypeAfter(1,
                                                                                  lLastFrozenDate,
                                                                                  pConnection,
                                                                                  pSecSignID.getUserIdId());

        if (lUnfreezeStatus != null)
        {
          lReturnMap.put("lastunfrozen", lUnfreezeStatus.getStatusChangeDate());
        }
        else
        {
          // no unfreeze status after the frozen date is found,
          // so the overall last activation status is used
          bLastUnfrozenFromStatus = true;
        }
      }
      catch (Exception e)
      {
        Logger.logException(e);
        lReturnMap.put("lastunfrozen", e.getMessage());
      }
    }

    // last status object where date changes are populated
    UserStatus lLastStatus = lUserStatusService.getLastUserStatus(pConnection, pSecSignID.getUserIdId());
    // The remaining counts and dates all depend on the current status, so a missing one ends the
    // request with a 500.
    if (lLastStatus == null)
    {
      throw new ErrorCodeException("Could not get last user status. Last user status is null",
                                   500);
    }

    // failed pin count of the last user status
    lReturnMap.put("pwdfailedcount", lLastStatus.getPinErrorCount());

    // frozen count from history and statistics
    UserStatusHistory lUserStatusSearchObject = new UserStatusHistory();
    lUserStatusSearchObject.setUserIdId(pSecSignID.getUserIdId());
    lUserStatusSearchObject.setUserStatusTypeId(4L);

    // countRows counts history rows only, so a current status of the same type is added on top.
    // For example, two type 4 history rows plus a current type 4 status give a frozencount of 3.
    long lFrozenCount = lUserStatusHistoryService.countRows(lUserStatusSearchObject, pConnection);

    // if last status is frozen, count it as well
    if (lLastStatus.getUserStatusTypeId().intValue() == 4)
    {
      lFrozenCount++;
    }

    lReturnMap.put("frozencount", lFrozenCount);

    // block count and last block date from user status
    UserStatusHistory lBlockSearchObject = new UserStatusHistory();
    lBlockSearchObject.setUserIdId(pSecSignID.getUserIdId());
    lBlockSearchObject.setUserStatusTypeId(2L);

    long lBlockCount = lUserStatusHistoryService.countRows(lBlockSearchObject, pConnection);

    // if last status is blocked, count it as well
    Date lLastBlockDate = null;
    // The last block date comes from the current status if it is type 2, otherwise from the latest
    // type 2 history entry. It stays null if there is none.
    if (lLastStatus.getUserStatusTypeId().intValue() == 2)
    {
      lBlockCount++;
      lLastBlockDate = lLastStatus.getStatusChangeDate();
    }
    else
    {
      UserStatus lLastBlockStatus = lUserStatusHistoryService.getLastUserStatusOfType(2,
                                                                                      pConnection,
                                                                                      pSecSignID.getUserIdId());

      // if there is no block status in userstatus history a null value is returned (meaning: user was never
      // blocked)
      if (lLastBlockStatus != null)
      {
        lLastBlockDate = lLastBlockStatus.getStatusChangeDate();
      }
    }

    lReturnMap.put("blockcount", lBlockCount);
    lReturnMap.put("lastblockdate", lLastBlockDate);

    // last activate date; if the last status is not an activation, search in userstatus history
    Date lLastActivateDate = null;
    if (lLastStatus.getUserStatusTypeId().intValue() == 1)
    {
      lLastActivateDate = lLastStatus.getStatusChangeDate();
    }
    else
    {
      UserStatus lLastActivateStatus =
                                     lUserStatusHistoryService.getLastUserStatusOfType(1,
                                                                                       pConnection,
                                                                                       pSecSignID.getUserIdId());
      // if there is no activation status in userstatus history a null value is returned (meaning: user was
      // never activated)
      if (lLastActivateStatus != null)
      {
        lLastActivateDate = lLastActivateStatus.getStatusChangeDate();
      }
    }

    lReturnMap.put("lastactivatedate", lLastActivateDate);

    // Set when a freeze date exists but no type 1 status follows it. In that case the last
    // activation date found below, which may be null, is reported as the unfreeze date.
    if (bLastUnfrozenFromStatus)
    {
      // last activation date is the last unfreeze date
      lReturnMap.put("lastunfrozen", lLastActivateDate);
    }

    // last login date, service type and service address
    SecSignIdUseBl lSecSignIdUseBl = new SecSignIdUseBl(pProviderSupplier, getAuthContext());

    // only if the baseurl is used and the session owner requests his own details we need the baseurl
    String lBaseUrl = null;
    // The base URL is only resolved when base URLs are in use and the session user asks for their
    // own statistics. Otherwise null is passed to findLatestUse.
    if (shouldUseBaseUrl() && pSecSignID.getUserName().equalsIgnoreCase(accessChecker.getCurrentUserName()))
    {
      lBaseUrl = OrgConfigDao.getBaseUrl(getEffectiveOrgId());
    }

    SecSignIDUse lLastLoginInfo = lSecSignIdUseBl.findLatestUse(pSecSignID.getId(), lBaseUrl, pConnection);

    Map<String, Object> lLastLoginInfoMap = new HashMap<String, Object>();
    if (lLastLoginInfo != null)
    {
      lLastLoginInfoMap.put("lastlogin", lLastLoginInfo.getDateCreated());

      String lASEnvServiceStatedAddr = lLastLoginInfo.getServiceStatedAddr();
      if (StringUtils.hasText(lASEnvServiceStatedAddr) && !lASEnvServiceStatedAddr.startsWith("http://")
          && !lASEnvServiceStatedAddr.startsWith("https://"))
      {
        lASEnvServiceStatedAddr = "https://" + lASEnvServiceStatedAddr;
      }

      lLastLoginInfoMap.put("lastloginaddr", lASEnvServiceStatedAddr);

      lLastLoginInfoMap.put("lastloginplugin", lLastLoginInfo.getPluginName());

      lLastLoginInfoMap.put("lastloginservice", lLastLoginInfo.getServiceType());
    }
    else
    {
      // All four login keys are put as null so the merged result has the same shape whether or not
      // a use record exists.
      lLastLoginInfoMap.put("lastlogin", null);
      lLastLoginInfoMap.put("lastloginaddr", null);
      lLastLoginInfoMap.put("lastloginplugin", null);
      lLastLoginInfoMap.put("lastloginservice", null);
    }
    lReturnMap.putAll(lLastLoginInfoMap);

    // get last transaction
    TransRelHstryBl lTransRelHstryService = new TransRelHstryBl(pProviderSupplier, getAuthContext());

    TransRelHstry lLastTransRel = lTransRelHstryService.findLatestByUserId(pSecSignID.getUserIdId(),
                                                                           pConnection);

    if (lLastTransRel != null)
    {
      lReturnMap.put("lasttransactiondate", lLastTransRel.getDateCreated());
    }
    else
    {
      lReturnMap.put("lasttransactiondate", null);
    }

    // get the last denied authentiation
    SecSignIDUse lLastDeniedLogin = lSecSignIdUseBl.findLatestUseOfType(pSecSignID.getId(),
                                                                        4,
                                                                        pConnection);
    if (lLastDeniedLogin != null)
    {
      lReturnMap.put("lastdenieddate", lLastDeniedLogin.getDateCreated());
    }
    else
    {
      lReturnMap.put("lastdenieddate", null);
    }

    // The elapsed milliseconds from lBegin are only used for the verbose log line.
    long lEnd = System.currentTimeMillis();

    Logger.logVerbose("User statistics for '" + pSecSignID.getUserName() + "' took " + (lEnd - lBegin) + "ms.");

    return lReturnMap;
  }


  @Override
  protected Map<String, Object> getUserDetails(String pUserName,
                                               AppContext pProviderSupplier,
                                               Connection pConnection) throws StatusException,
                                                                       SQLException,
                                                                       ErrorCodeException
  {
    return getPasswordStatistics(lookupSecSignId(pUserName, pProviderSupplier, pConnection),
                                 pProviderSupplier,
                                 pConnection);
  }
}
