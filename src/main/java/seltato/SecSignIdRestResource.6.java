package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.IdProfileShadow;

/**
 * SecSignIdRestResource class handles REST requests.
 */
public class SecSignIdRestResource extends UserRestResource {

  private IdProfileConf idProfileConf;

  protected void reactivateUser(SecSignID secSignID, final Long bbsOrgId, final Long userId, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, SQLException, StatusException {
    IdProfile where = new IdProfile();
    where.setUserIdId(secSignID.getUserIdId());
    IdProfile update = new IdProfile();
    update.setUpdateNullAttributes(new String[]{"bbsExportDate1", "bbsExportDate2"});
    IdProfileDao idProfileDao = new IdProfileDao(appContext, getAuthContext());
    try {
      idProfileDao.updateProfile(update, where, conn);
    } catch (BoException ex) {
      Logger.logException(ex, "Cannot set bss export dates to null");
      throw createInternalError("Cannot set BBS export dates to null", ex);
    }
    String bbsUrl = appContext.getServerOptions().getBbsExportUrl1();
    Logger.logVerbose("User data shall be exported to BBS system '" + bbsUrl + "' to (re-)activate user '" + secSignID + "'.");
    if (null == bbsUrl) {
      throw new ErrorCodeException("Cannot export data to BBS because no url for BBS was specified in properties.",
          500);
    }
    try {
      getIdServerClient().sendStarterLetter(secSignID, bbsOrgId, userId, true, false, conn);
    } catch (CodedAuthException ex) {
      throw createInternalError("The starter letter cannot be sent for '" + secSignID.getUserName() + "'", ex);
    }
    return;
  }

  protected Map<String, Object> updatePasswordForUser(String userParam, AppContext appContext, Connection conn)
      throws ErrorCodeException, StatusException {
    if (
      !userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", appContext, conn) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", appContext, conn)
    ) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update password data.",
          403);
    }
    return updateUserPassword(loadSecSignId(userParam, appContext, conn), appContext, conn);
  }

  protected Map<String, Object> resetPassword(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
    HashMap<String, Object> result = new HashMap<String, Object>();
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update password data.",
              403);
    }
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    ServerOptions sOptions = appContext.getServerOptions();
    final Long orgId = getSessionOrgId();
    if (useShadowTable("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", appContext, conn)) {
      // generate a temporary password and store it in the shadow table
      Logger.logVerbose("Store password reset of secsignid '" + userParam + "' in shadow database table.");
      SecSignIDShadowDao secsignidshadowdao = new SecSignIDShadowDao(appContext, getAuthContext());
      SecSignIDShadow shadow = secsignidshadowdao.createShadow(sSecSignID);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowDateCreated(new Date());
      shadow.setShadowActionType(ActionType.UPDATE);
      shadow.setResetPassword(Boolean.TRUE);
      String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
      try {
        SecSignIDShadowDao.fillFromSecSignId(shadow, pwdString);
        secsignidshadowdao.insert(shadow, conn);
      } catch (Exception e) {
        throw createInternalError("Cannot store reset password in secsign id shadow table", e);
      }
    } else if (sOptions.getBbsExportUrl2() != null) {
      // send a password letter
      try {
        getIdServerClient().sendStarterLetter(sSecSignID, getSessionUserId(), null , false, false, conn);
      } catch (CodedAuthException ex) {
        throw createInternalError("The password letter cannot be sent for '" + sSecSignID.getUserName() + "'", ex);
      }
    } else {
      String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
      //store the new password in the DB
      try {
        secsignIdBL.setInitialPassword(sSecSignID, pwdString, conn);
      } catch (Exception e) {
        throw createInternalError("The password cannot be reset for '" + sSecSignID.getUserName() + "'", e);
      }
    }
    return result;
  }

  protected Map<String, Object> resetPasswordTemporary(final String userParam, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException {
    Logger.logVerbose("SecSign ID (POST) reset user password with temporary password");
    Map<String, Object> result = new HashMap<>();
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    final Long orgId = getSessionOrgId();
    //store the new password in the DB
    String pwdString = getIdServerClient().generatePassword(sSecSignID.getUserName(), 2, orgId, conn);
    Logger.logVerbose("temporary password generated");
    try {
      secsignIdBL.setInitialPassword(sSecSignID, pwdString, conn);
    } catch (Exception e) {
      Logger.logException(e, "The password cannot be reset for '" + sSecSignID.getUserName() + "'");
      result.put("status", "failed");
      result.put("msg", "An unexcepted error appeared while setting the initial password");
    }
    Logger.logVerbose(getParameter("action"));
    if ("sendmail".equals(getParameter("action"))) {
      Logger.logVerbose("Send email with temporary password");
      // send email to the user
      Map<String,Object> params = new HashMap<>();
      params.put("SECSIGNID", userParam);
      params.put("USER_NAME", userParam);
      params.put("USER_PASSWORD", pwdString);
      try {
        EmailPatterns.createPattern(
            9,
            getSessionOrgId())
                .setRecipient(sSecSignID)
                .setTagValues(params)
                .send(conn);
      } catch (Exception e) {
        Logger.logException(e, "Cannot send email to SecSign ID '" + userParam + "'");
        addMessage("Cannot send email to SecSign ID '" + userParam + "'. " +
                "Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
        result.put("status", "failed");
        result.put("msg", "sending email failed");
        result.put("pwd", pwdString);
      }
    }
    if (!result.containsKey("status")) {
      result.put("status", "success");
      result.put("pwd", pwdString);
    }
    return result;
  }

  protected Map<String, Object> updateUserPassword(final SecSignID secSignID, final AppContext appContext,
      final Connection conn) throws ErrorCodeException, StatusException {

    final String userParam = secSignID.getUserName();
    Logger.logInfo("Update user password for secsignid  '" + userParam + "'.");
    String oldPwd = getParameter("oldpwd");
    String newPwd = getParameter("newpwd");
    // A user with the permission UPDATE_USER_PASSWORD_UNVERIFIED may update a password
    // without the old password being verified.
    boolean check = !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", appContext, conn);
    boolean sendRestoreInfo = Boolean.parseBoolean(getParameter("sendrestoration"));

    // Don't require old password during password (re)set
    if (check && secSignID.getUserName().equalsIgnoreCase(AccessChecker.getLoginName())) {
      byte[] passwordValue = Base64Codec.decode(secSignID.getPassword());
      byte[] saltValue = Base64Codec.decode(secSignID.getSalt());
      if (null == passwordValue && null == saltValue) {
        check = false;
        Logger.logVerbose("There is no old password set in the db as the user sets the password for the first time.");
      }
    }

    boolean result = false;
    SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
    if (check) {
      try {
        result = secsignIdBL.checkPassword(secSignID, oldPwd, true, conn);
      } catch (CodedAuthException ex) {
        Logger.logException(ex, "Cannot validate password of user");
      }
    } else {
      result = true;
      Logger.logVerbose("Won't check the old password of the user.");
    }

    Map<String, Object> recoInfo = new HashMap<String, Object>();
    if (result) {
      // Check that the new password is valid before setting it.
      if (StringUtils.isNullOrEmpty(newPwd)) {
        throw new ErrorCodeException("Cannot update user password. New password is null or empty.", 400);
      }
      if (getIdServerClient().changePassword(newPwd, oldPwd, secSignID.getUserName(), null, 2, getSessionOrgId(), conn)) {
        boolean resetPwd;
        if (userParam.equalsIgnoreCase(AccessChecker.getLoginName()) || AccessChecker.isSelfService()) {
          resetPwd = false;
        } else {
          resetPwd = true;
        }
        if (hasParameter("resetpwd")) {
          resetPwd = Boolean.parseBoolean(getParameter("resetpwd"));
        }
        try {
          secsignIdBL.updatePassword(secSignID, newPwd, resetPwd, conn);
        } catch (Exception e) {
          throw new ErrorCodeException("The password cannot be updated for '" + secSignID.getUserName() + "': " + e.getMessage(), 500, e);
        }
        int loginType = secSignID.getLoginTypeId();
        if ((loginType == 1 || loginType == 3) && sendRestoreInfo) {
          Map<String, Object> restoreInfo = getRestorationInfo(secSignID, appContext, conn);
          if (restoreInfo.get("restorecode") != null && ((CharSequence)restoreInfo.get("restorecode")).length() == 8) {
            recoInfo.putAll(restoreInfo);
          } else {
            throw new ErrorCodeException("The password cannot be updated because restoration is not enabled for '" + secSignID.getUserName() + "'", 404);
          }
        }
      }
    } else {
      throw new ErrorCodeException("The old password for '" + secSignID.getUserName() + "' is not correct", 400);
    }
    return recoInfo;
  }

  private final void setUserPassword(final SecSignID secSignID, final String newPwd, boolean resetPwd,
      int origin, final AppContext appContext, final Connection conn) throws ErrorCodeException {

    Logger.logInfo("Set user password for secsignid '" + secSignID.getUserName() + "'.");
    try {
      if (getIdServerClient().changePassword(newPwd, null, secSignID.getUserName(), null, origin, getEffectiveOrgId(), conn)) {
        SecSignIdBL secsignIdBL = new SecSignIdBL(appContext, getAuthContext());
        secsignIdBL.setInitialPassword(secSignID, newPwd, conn);
      }
    } catch (Exception e) {
      throw new ErrorCodeException("The password cannot be updated for '" + secSignID.getUserName() + "': " + e.getMessage(), 500, e);
    }
    return;
  }

  private final void updateDeletionGracePeriod(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException {
    if (!AccessChecker.checkAccess("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update deletion grace period.",
              403);
    }

    Logger.logInfo("Update deletion grace period for SecSign ID '" + userParam + "'.");
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    String dltGracePeriodDateString = getParameter("dltgraceperiodbegin");
    String dltGracePeriodDuraString = getParameter("dltgraceperiodduration");

    Date dltGracePeriodDate = null;
    Long dltGracePeriodDura = null;

    if (null != dltGracePeriodDateString && !dltGracePeriodDateString.isEmpty()) {
      try {
        dltGracePeriodDate = parseDate(dltGracePeriodDateString);
      } catch (ParseException ex) {
        throw new ErrorCodeException("Could not parse the specified Deletion Grace Period Begin Date: " + ex.getMessage(), 400, ex);
      }
      try {
        dltGracePeriodDura = Long.valueOf(dltGracePeriodDuraString);
      } catch (NumberFormatException ex) {
        throw new ErrorCodeException("Could not parse the specified Deletion Grace Period Duration: " + ex.getMessage(), 400, ex);
      }
      Logger.logInfo("Setting deletion grace period for user to begin at " + dltGracePeriodDate + " with duration of " + dltGracePeriodDura);
    } else {
      Logger.logInfo("Removing deletion grace period for user.");
    }

    if (AccessChecker.getGracePeriodSettings() == null || !useShadowTable("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appContext, conn)) {
      SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
      try {
        secSignIdBL.updateDeletionGracePeriod(sSecSignID.getUserId(), dltGracePeriodDate, dltGracePeriodDura, conn);
      } catch (BoException | StatusException | SQLException e) {
        throw new ErrorCodeException("Can't update the grace period of the SecSign ID: " + e.getMessage(), 500, e);
      }
    } else {
      Logger.logVerbose("Store updated deletion grace period of secsignid '" + userParam + "' in shadow database table.");
      SecSignIDShadowDao secsignidshadowdao = new SecSignIDShadowDao(appContext, getAuthContext());
      SecSignIDShadow shadow = secsignidshadowdao.createShadow(sSecSignID);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowDateCreated(new Date());
      if (dltGracePeriodDate == null) {
        shadow.setShadowActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
      } else {
        shadow.setShadowActionType(ActionType.SET_DELETION_GRACE_PERIOD);
      }
      shadow.setDltGracePeriodDate(dltGracePeriodDate);
      shadow.setDltGracePeriodDura(dltGracePeriodDura);

      try {
        secsignidshadowdao.insert(shadow, conn);
      } catch (Exception e) {
        throw createInternalError("Cannot store deletion grace period in secsign id shadow table", e);
      }
    }
  }

  private final void updateIdProfile(String userParam, AppContext appContext, Connection conn) throws ErrorCodeException, SQLException, StatusException {
    if (!userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getDisplayName() + "' is not allowed to update idprofile data.",
          403);
    }
    Logger.logInfo("Update ID profile for SecSign ID '" + userParam + "'.");
    final SecSignID sSecSignID = loadSecSignId(userParam, appContext, conn);
    IdProfileDao dao = new IdProfileDao(appContext, getAuthContext());

    Set<String> caseInsnsitiveUpdateAttrs = CollectionUtils.caseInsensitiveSet((List<String>) null);
    IdProfile oldProfile = dao.getBySecSignId(sSecSignID, conn);
    IdProfile profile = buildIdProfile(caseInsnsitiveUpdateAttrs);
    profile.setUserIdId(oldProfile.getUserIdId());
    // A user who updates his own profile without the permission to update id profile data
    // may only change some of the fields, so the input is restricted.
    boolean restrictedSelfEdit = userParam.equalsIgnoreCase(AccessChecker.getLoginName()) &&
        !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn);
    if (restrictedSelfEdit) {
      restrictIdProfileEdits(userParam, oldProfile, profile, caseInsnsitiveUpdateAttrs, appContext, conn);
    }
    IdProfileService idProfileService = new IdProfileService(appContext, getAuthContext());
    if (idProfileService.isEnabledForOrg(getSessionOrgId(), conn)) {
      idProfileService.storeProfile(profile, sSecSignID.getUserIdId(), getSessionOrgId(), conn);
    }

    if (!caseInsnsitiveUpdateAttrs.isEmpty()) {
      profile.setUpdateNullAttributes(caseInsnsitiveUpdateAttrs.toArray(new String[0]));
    }
    boolean checkBBS = Boolean.parseBoolean(getParameter("checkbbs"));

    String oldEmailAddress = oldProfile.getEmailAddress();
    String newEmailAddress = getParameter("email");

    if (newEmailAddress != null && !newEmailAddress.isEmpty()) {
      if (
        newEmailAddress.contains(";") ||
        newEmailAddress.contains("<") ||
        newEmailAddress.contains(">")
      ) {
        Logger.logError("New e-mail address is not valid \"" + newEmailAddress + "\"");
        throw new ErrorCodeException("This e-mail address is not valid.", 400);
      }
      if (newEmailAddress.chars().filter((ch) -> (ch == '@')).count() != 1) {
        Logger.logError("New e-mail address is not valid \"" + newEmailAddress + "\"");
        throw new ErrorCodeException("The e-mail address is not valid.", 400);
      }
    }

    // Only users with the permission to update id profile data may mark an e-mail address as verified.
    boolean emailVerified = !restrictedSelfEdit && Boolean.parseBoolean(getParameter("verifiedemail"));
    boolean emailChanged = !StringUtils.isNullOrEmpty(newEmailAddress) &&
            !newEmailAddress.equalsIgnoreCase(oldEmailAddress) &&
            !emailVerified;
    if (!emailChanged && newEmailAddress != null && !newEmailAddress.isEmpty()) {
      if (emailVerified) {
        profile.setEmailAddressVerifd(Boolean.TRUE);
      } else {
        profile.setEmailAddressVerifd(oldProfile.getEmailAddressVerifd());
      }
    } else {
      profile.setEmailAddressVerifd(Boolean.FALSE);
    }

    String oldMobileNumber = oldProfile.getMobilPhoneNr();
    PhoneNumber newMobileNumber = getPhoneNumber("mobilephonenr");
    String newMobileNumberStr = (newMobileNumber != null) ? newMobileNumber.getNumber() : "";
    boolean mobilePhoneNrChanged = !PhoneNumberUtils.isSameNumber(newMobileNumberStr, oldMobileNumber);
    boolean mobilePhoneNrNeedsConfirmation = !StringUtils.isNullOrEmpty(newMobileNumberStr) && mobilePhoneNrChanged;
    if (mobilePhoneNrNeedsConfirmation && !SmsSender.isSmsAvailable(getSessionOrgId())) {
      Logger.logTrace("Setting the new mobile phone number directly as confirmed since no SMS provider is available to send a confirmation TAN.");
      // If the organization has no SMS provider so no confirmation SMS can be sent for confirmation we set the new mobile phone number as it is verified.
      mobilePhoneNrNeedsConfirmation = false;
      profile.setMobilPhoneNrVerifd(Boolean.TRUE);
    }
    if (mobilePhoneNrNeedsConfirmation || StringUtils.isNullOrEmpty(newMobileNumberStr)) {
      profile.setMobilPhoneNrVerifd(Boolean.FALSE);
    }
    String oldLandlineNumber = oldProfile.getLandlineNr();
    PhoneNumber newLandlineNumber = getPhoneNumber("landlinenr");
    String newLandLineNumberStr = (newLandlineNumber!= null) ? newLandlineNumber.getNumber() : "";
    boolean landlineNrNeedsConfirmation = !StringUtils.isNullOrEmpty(newLandLineNumberStr) && !PhoneNumberUtils.isSameNumber(newLandLineNumberStr, oldLandlineNumber);
    if (landlineNrNeedsConfirmation || StringUtils.isNullOrEmpty(newLandLineNumberStr)) {
      profile.setLandlineNrVerifd(Boolean.TRUE);
    }

    // check if the user profile data has to be shadowed
    if (useShadowTable("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appContext, conn)) {
      // because this is an updated we have to add lost fields here to create a complete idprofile
      if (profile.getTitle() == null && !caseInsnsitiveUpdateAttrs.contains("title")) profile.setTitle(oldProfile.getTitle());
      if (profile.getNobilityTitle() == null && !caseInsnsitiveUpdateAttrs.contains("NobilityTitle")) profile.setNobilityTitle(oldProfile.getNobilityTitle());
      if (profile.getFirstName() == null && !caseInsnsitiveUpdateAttrs.contains("FirstName")) profile.setFirstName(oldProfile.getFirstName());
      if (profile.getMiddleName() == null && !caseInsnsitiveUpdateAttrs.contains("MiddleName")) profile.setMiddleName(oldProfile.getMiddleName());
      if (profile.getLastName() == null && !caseInsnsitiveUpdateAttrs.contains("LastName")) profile.setLastName(oldProfile.getLastName());
      if (profile.getBirthDate() == null && !caseInsnsitiveUpdateAttrs.contains("BirthDate")) profile.setBirthDate(oldProfile.getBirthDate());
      if (profile.getBirthPlace() == null && !caseInsnsitiveUpdateAttrs.contains("BirthPlace")) profile.setBirthPlace(oldProfile.getBirthPlace());
      if (profile.getBirthCountry() == null && !caseInsnsitiveUpdateAttrs.contains("BirthCountry")) profile.setBirthCountry(oldProfile.getBirthCountry());
      if (profile.getEmailAddress() == null && !caseInsnsitiveUpdateAttrs.contains("EmailAddress")) profile.setEmailAddress(oldProfile.getEmailAddress());
      if (profile.getMobilPhoneNr() == null && !caseInsnsitiveUpdateAttrs.contains("MobilPhoneNr")) profile.setMobilPhoneNr(oldProfile.getMobilPhoneNr());
      if (profile.getSalutation() == null && !caseInsnsitiveUpdateAttrs.contains("Salutation")) profile.setSalutation(oldProfile.getSalutation());
      if (profile.getMailSalutation() == null && !caseInsnsitiveUpdateAttrs.contains("MailSalutation")) profile.setMailSalutation(oldProfile.getMailSalutation());
      if (profile.getLanguage() == null && !caseInsnsitiveUpdateAttrs.contains("Language")) profile.setLanguage(oldProfile.getLanguage());
      if (profile.getPosition() == null && !caseInsnsitiveUpdateAttrs.contains("Position")) profile.setPosition(oldProfile.getPosition());
      if (profile.getDepartment() == null && !caseInsnsitiveUpdateAttrs.contains("Department")) profile.setDepartment(oldProfile.getDepartment());
      if (profile.getCompanyName() == null && !caseInsnsitiveUpdateAttrs.contains("CompanyName")) profile.setCompanyName(oldProfile.getCompanyName());
      if (profile.getCo() == null && !caseInsnsitiveUpdateAttrs.contains("Co")) profile.setCo(oldProfile.getCo());
      if (profile.getAttrAddition1() == null && !caseInsnsitiveUpdateAttrs.contains("AttrAddition1")) profile.setAttrAddition1(oldProfile.getAttrAddition1());
      if (profile.getAttrAddition2() == null && !caseInsnsitiveUpdateAttrs.contains("AttrAddition2")) profile.setAttrAddition2(oldProfile.getAttrAddition2());
      if (profile.getAddress1() == null && !caseInsnsitiveUpdateAttrs.contains("Address1")) profile.setAddress1(oldProfile.getAddress1());
      if (profile.getAddress2() == null && !caseInsnsitiveUpdateAttrs.contains("Address2")) profile.setAddress2(oldProfile.getAddress2());
      if (profile.getCity() == null && !caseInsnsitiveUpdateAttrs.contains("City")) profile.setCity(oldProfile.getCity());
      if (profile.getState() == null && !caseInsnsitiveUpdateAttrs.contains("State")) profile.setState(oldProfile.getState());
      if (profile.getZipCode() == null && !caseInsnsitiveUpdateAttrs.contains("ZipCode")) profile.setZipCode(oldProfile.getZipCode());
      if (profile.getCountry() == null && !caseInsnsitiveUpdateAttrs.contains("Country")) profile.setCountry(oldProfile.getCountry());
      if (profile.getUserPrincipalName() == null && !caseInsnsitiveUpdateAttrs.contains("userPrincipalName")) profile.setUserPrincipalName(oldProfile.getUserPrincipalName());
      if (profile.getAdObjectGUID() == null && !caseInsnsitiveUpdateAttrs.contains("adObjectGuid")) profile.setAdObjectGUID(oldProfile.getAdObjectGUID());
      if (profile.getAdObjectSid() == null && !caseInsnsitiveUpdateAttrs.contains("adObjectSid")) profile.setAdObjectSid(oldProfile.getAdObjectSid());

      Logger.logVerbose("Store idprofile for secsignid '" + userParam + "' in shadow database table.");
      IdProfileShadowDao idprofileshadowdao = new IdProfileShadowDao(appContext, getAuthContext());
      IdProfileShadow shadow = idprofileshadowdao.createShadowFromProfile(profile);
      shadow.setShadowCreatedBy(getSessionUserId());
      shadow.setShadowOrgId(getSessionOrgId());
      shadow.setShadowDateCreated(new Date());

      // decide which update action should be done
      if (checkBBS && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
        shadow.setShadowActionType(ActionType.UPDATE_AND_SEND_PASSWORD_LETTER);
      } else {
        shadow.setShadowActionType(ActionType.UPDATE);
      }

      try {
        idprofileshadowdao.insertShadow(shadow, conn);
      } catch (BoException ex) {
        throw createInternalError("Cannot store id profile of SecSignID '" + userParam + "' in shadow table", ex);
      } catch (SQLIntegrityConstraintViolationException e) {
        throw new ErrorCodeException(
                "Cannot update id profile of SecSignID '" + userParam + "' because another update needs to be confirmed first",
                409,
                e);
      }
    } else {
      if (mobilePhoneNrChanged && useShadowTable("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appContext, conn)) {
        Logger.logVerbose("Store idprofile for secsignid '" + userParam + "' in shadow database table for mobile phone number change.");
        IdProfileShadowDao idprofileshadowdao = new IdProfileShadowDao(appContext, getAuthContext());
        IdProfileShadow idShadow = new IdProfileShadow();
        idShadow.setShadowDateCreated(new Date());
        idShadow.setUserIdId(profile.getUserIdId());
        idShadow.setShadowCreatedBy(getSessionUserId());
        idShadow.setShadowOrgId(getSessionOrgId());
        idShadow.setMobilPhoneNr(profile.getMobilPhoneNr());
        idShadow.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);
        try {
          idprofileshadowdao.insertShadow(idShadow, conn);
        } catch (BoException ex) {
          throw createInternalError("Cannot store id profile of SecSignID '" + userParam + "' in shadow table", ex);
        } catch (SQLIntegrityConstraintViolationException e) {
          throw new ErrorCodeException(
                  "Cannot update id profile of SecSignID '" + userParam + "' because another update needs to be confirmed first",
                  409,
                  e);
        }
        // the mobile phone number is removed from the current update of the profile
        profile.setMobilPhoneNr(oldProfile.getMobilPhoneNr());
        caseInsnsitiveUpdateAttrs.remove("MobilPhoneNr");
      }

      // update profile and send password letter to BBS if necessary
      try {
        IdProfile bySecSignIDCondition = new IdProfile();
        bySecSignIDCondition.setUserIdId(sSecSignID.getUserIdId());
        dao.updateProfile(profile, bySecSignIDCondition, conn);

        if (emailChanged) {
          Logger.logInfo("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + userParam + "'.");

          boolean emailSent;
          try {
            emailSent = getIdServerClient().sendConfirmMail(userParam, getEffectiveOrgId(), profile.getEmailAddress(), conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("Sending the e-mail with the confirmation code to SecSign ID '" + userParam + "' failed: " + ex.getMessage(), ex);
          }
          if (!emailSent) {
            throw new ErrorCodeException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + userParam + "'",
                500);
          }
        }
        /* send confirmation TAN to the new mobile phone number if the number was changed */
        if (mobilePhoneNrNeedsConfirmation && !AccessChecker.checkAccess("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", appContext, conn)) {


          InetAddress clientAddress = getClientAddress();
          String clientAddressString = clientAddress != null ? clientAddress.getHostAddress() : null;
          String clientDescription = getCurrentContext().getDisplayName();

          Logger.logInfo("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + userParam + "'.");

          try {
            getIdServerClient().sendConfirmSms(sSecSignID, true, null, clientAddressString, clientDescription, getSessionOrgId(),
                57, conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("Sending the SMS with the confirmation code to SecSign ID '" + userParam + "' failed: " + ex.getMessage(), ex);
          }

        }

        if (checkBBS && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
          String bbsUrl = appContext.getServerOptions().getBbsExportUrl2();
          Logger.logVerbose("User is sent a password letter to BBS system '" + bbsUrl + "' because of an user profile update of user '" + sSecSignID + "'.");

          if (null == bbsUrl) {
            throw new ErrorCodeException("Cannot export data to BBS because no url for BBS was specified in properties.",
                500);
          }
          try {
            getIdServerClient().sendStarterLetter(sSecSignID, getSessionUserId(), getSessionUserId(), false, false, conn);
          } catch (CodedAuthException ex) {
            throw createInternalError("The starter letter cannot be sent for '" + sSecSignID.getUserName() + "'", ex);
          }
        }
      } catch (BoException ex) {
        throw createInternalError("Cannot update the ID profile of SecSignID '" + userParam + "': " + ex.getMessage(), ex);
      }
    }
    clearCache();
  }

}
