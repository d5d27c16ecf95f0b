package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

public class SecSignIdRestResource extends UserRestResource {

    private final Map<String, Object> getPasswordStatistics(final SecSignID id, final AppContext appContext, final Connection connection) throws StatusException, SQLException, ErrorCodeException {
        Logger.logInfo("Get password statistics data of secsign id '" + id + "'");
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> result = new LinkedHashMap<>();
        UserStatusService uss = new UserStatusService(appContext, getAuthContext());
        // we need the user status table entry
        UserStatus us = uss.getLastUserStatus(connection, id.getUserIdId());
        // we need a user profile for the email address
        IdProfile idProfile = loadIdProfileForId(id, appContext);
        result.put("secsignid", id.getUserName());
        result.put("email", idProfile.getEmailAddress());
        // we need the person table from the user id id and its ExtPersonData
        Long personId = getPersonTable(id.getUserIdId(), appContext, connection).getId();
        ExtPersonDataDao epdd = new ExtPersonDataDao(appContext, getAuthContext());
        List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 14, connection);

        // More than one entry of type 14 is an error. With none, the key is still present with a
        // null value.
        if (!epdlist.isEmpty()) {
            if (epdlist.size() > 1) {
                throw new StatusException("Cannot return user details password "
                        + "statistics since the user has " + epdlist.size() +
                        " external person IDs instead of 1.");
            }
            result.put("extpersonid", epdlist.get(0).getContent());
        } else {
            result.put("extpersonid", null);
        }
        // Type 15 follows the same rule: more than one entry throws, and none gives a null value.
        epdlist = epdd.findByPersonAndType(personId, 15, connection);
        if (!epdlist.isEmpty()) {
            if (epdlist.size() > 1) {
                throw new StatusException("Cannot return user details password "
                        + "statistics since the user has " + epdlist.size() +
                        " external customer IDs instead of 1.");
            }
            result.put("extcustomerid", epdlist.get(0).getContent());
        } else {
            result.put("extcustomerid", null);
        }
        Long lastStatusTypeId = us.getUserStatusTypeId();

        result.put("useridid", us.getUserIdId());
        result.put("statustypeid", lastStatusTypeId);
        result.put("statuschangedescr", us.getStatusDescription());
        result.put("statuschangedate", us.getStatusChangeDate());
        result.put("statuschangedby", us.getModifiedBy());
        String statusTypeText = null;
        // The status text stays null when the last status has no type id.
        if (lastStatusTypeId != null) {
            statusTypeText = UserStatus.getUserStatusAsString(lastStatusTypeId.intValue());
        }
        result.put("statustext", statusTypeText);
        result.put("loginerrorcount", us.getPinErrorCount());
        // These defaults apply when the policy leaves a limit unset.
        Integer maxConsecAuthFailures = 10;
        Integer maxOverallAuthFailures = 30;
        PinTanAdmin pinTanAdmin = new PinTanAdminDao(appContext, getAuthContext()).findPolicy(connection, 4, getSessionOrgId());
        if (pinTanAdmin.getPinLockLimit() != null) {
            maxConsecAuthFailures = pinTanAdmin.getPinLockLimit().intValue();
        }
        if (pinTanAdmin.getPinLockLimitOver() != null) {
            maxOverallAuthFailures = pinTanAdmin.getPinLockLimitOver().intValue();
        }
        result.put("maxoverallauthfailures", maxOverallAuthFailures);
        result.put("maxconsecauthfailures", maxConsecAuthFailures);
        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(appContext, getAuthContext());
        List<MobileDevice> mobileDevices = null;
        // A failed device lookup is only logged. The result then has an empty device list and a
        // null last used device instead of an error.
        try {
            mobileDevices = mobileDeviceDao.findByOwner(id.getId(), connection);
        } catch (StatusException | SQLException e) {
            Logger.logException(e, "Cannot get list of devices for SecSign ID");
        }
        Map<String, Object> lastUsedDevice = null;
        List<Map<String, Object>> devices = new ArrayList<>();
        if (CollectionHelper.isNotEmpty((Collection) mobileDevices)) {
            Date lastUse = null;
            for (MobileDevice mobileDevice : mobileDevices) {
                Map<String, Object> deviceInfo = new HashMap<>();
                deviceInfo.put("devicename", mobileDevice.getDeviceName());
                deviceInfo.put("osversion", mobileDevice.getOsVersion());
                deviceInfo.put("devicetype", MobileDeviceType.deviceTypeName(mobileDevice.getDeviceType().intValue()));
                deviceInfo.put("savedintee", mobileDevice.isSavedInTee());
                deviceInfo.put("authtokenupdatedate", mobileDevice.getAuthTokenUpdateDate());
                // Remaining attempts is the smaller of the two remaining budgets, and it is not
                // clamped at zero. With limits 10 and 30 and fail counts 3 and 25, it is min(10 -
                // 3, 30 - 25) = 5.
                deviceInfo.put("remainingattempts", Math.min(maxConsecAuthFailures - mobileDevice.getConsecAuthFails().intValue(), maxOverallAuthFailures - mobileDevice.getOverallAuthFails().intValue()));
                deviceInfo.put("consecauthfails", mobileDevice.getConsecAuthFails());
                deviceInfo.put("overallauthfails", mobileDevice.getOverallAuthFails());
                // The first device always becomes the candidate, even with a null date. After
                // that, a device replaces it only with a strictly later non-null date, so on equal
                // dates the earlier device in the list wins. If the first date is null, the next
                // device replaces it unconditionally, because lastUse is still null.
                if (lastUse == null) {
                    lastUse = mobileDevice.getAuthTokenUpdateDate();
                    lastUsedDevice = deviceInfo;
                } else if (mobileDevice.getAuthTokenUpdateDate() != null && lastUse.before(mobileDevice.getAuthTokenUpdateDate())) {
                    lastUse = mobileDevice.getAuthTokenUpdateDate();
                    lastUsedDevice = deviceInfo;
                }
                devices.add(deviceInfo);
            }
        }
        result.put("devices", devices);
        result.put("lastuseddevice", lastUsedDevice);
        return result;
    }

    private final Map<String, Object> getBbsExportData(final SecSignID id, final AppContext appContext,
                                                       final Connection connection) throws ErrorCodeException {
        Logger.logInfo("Get BBS export data of secsign id '" + id + "'");
        IdProfile idProfile = loadIdProfileForId(id, appContext);

        Map<String, Object> bbsdata = new HashMap<>();
        bbsdata.put("bbsdate1", idProfile.getBbsExportDate1());
        bbsdata.put("bbsdate2", idProfile.getBbsExportDate2());
        return bbsdata;
    }

    private final KeyValuePair<Map<String, Object>, String> getExtPersonData(final SecSignID id, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        Logger.logInfo("Get ext person data of SecSign ID '" + id + "'");
        // The three flags widen step by step: grpP implies grpAll, and grpAll implies grpOwn.
        // Short-circuiting skips the later permission checks once an earlier one grants access.
        final boolean grpP = session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
                (ProviderSupplier) appContext, connection);
        final boolean grpAll = grpP || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails",
                (ProviderSupplier) appContext, connection);
        // The owner match ignores case. It only widens access to the external user name; every
        // other section needs grpAll or its own permission.
        final boolean grpOwn = grpAll || id.getUserName().equalsIgnoreCase(session.getCurrentUserName());
        final ExtPersonDataDao epdd = new ExtPersonDataDao(appContext, getAuthContext());
        final ExtPersDatShadowDao epdsd = new ExtPersDatShadowDao(appContext, getAuthContext());
        try {
            Map<String, Object> result = new HashMap<>();
            Long personId = getPersonTable(id.getUserIdId(), appContext, connection).getId();
            List<String> extGuidJsonEntries = new ArrayList<>();
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", (ProviderSupplier) appContext, connection)) {
                // we need the list of the external GUIDs
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 11, connection);
                if (!epdlist.isEmpty()) {
                    for (ExtPersonData extPersonData : epdlist) {
                        String externalGUIDContent = extPersonData.getContent();
                        if (null != externalGUIDContent) {
                            extGuidJsonEntries.add("\"" + StringUtils.escapeJson(externalGUIDContent) + "\"");
                        }
                    }
                    // Multiple external GUIDs are only an error when the caller may update them. A
                    // read-only caller gets all of them in the returned list. The list is filled
                    // before this check, so it is complete either way.
                    if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", appContext, connection)) {
                        if (epdlist.size() > 1) {
                            throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                    " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
                        } else {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extguidshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                // A StatusException with status 2 is swallowed, so the shadow flag
                                // is just left out. Any other status propagates and ends in the
                                // 404 below.
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", (ProviderSupplier) appContext, connection)) {
                // we need the external person ID
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 14, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external person IDs instead of 1.");
                    } else {
                        result.put("extpersonid", epdlist.get(0).getContent());
                        if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", appContext,
                                connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(),
                                        connection) != null) {
                                    result.put("extpersonidshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", (ProviderSupplier) appContext, connection)) {
                // we need the customer ID
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 15, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external customer IDs instead of 1.");
                    } else {
                        result.put("extcustomerid", epdlist.get(0).getContent());
                        if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extcustomeridshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            // This section uses grpOwn, not grpAll, so users can see their own external user name
            // without any extra permission.
            if (grpOwn || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
                    (ProviderSupplier) appContext, connection)) {
                // we need the external user name
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 12, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external user names instead of 1.");
                    } else {
                        result.put("extusername", epdlist.get(0).getContent());
                        if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extusernameshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
                    (ProviderSupplier) appContext, connection)) {
                // we need the enterprise ID for Shibboleth
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 16, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external Shibboleth IDs instead of 1.");
                    } else {
                        result.put("exteppnshibboleth", epdlist.get(0).getContent());
                        if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("exteppnshibbolethshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            if (grpAll || session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
                    (ProviderSupplier) appContext, connection)) {
                // we need the external employee number
                List<ExtPersonData> epdlist = epdd.findByPersonAndType(personId, 17, connection);
                if (!epdlist.isEmpty()) {
                    if (epdlist.size() > 1) {
                        throw new StatusException("Cannot return user details since the user has " + epdlist.size() +
                                " external employee numbers instead of 1.");
                    } else {
                        result.put("extemployeeno", epdlist.get(0).getContent());
                        if (isUpdateAllowed("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", appContext, connection)) {
                            try {
                                if (epdsd.findShadow(epdlist.get(0).getId(), getSessionOrgId(), connection) != null) {
                                    result.put("extemployeenoshadow", Boolean.TRUE);
                                }
                            } catch (StatusException ex) {
                                if (ex.getStatus() != 2) {
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
            // The full list is keyed by type name, so a later entry with the same type name
            // replaces an earlier one. Entries with blank content are left out.
            if (grpAll) {
                // the following data is only returned with complete user data access
                List<ExtPersonData> epdlist = epdd.findByPersonId(personId, connection);
                Map<String, Object> extPersonDataInfo = new HashMap<>();
                if (epdlist != null) {
                    String[] omitAttribs = new ExtPersonData().defAttributes();
                    omitAttribs = ByteUtils.copyOf(omitAttribs,
                            new String[]{"ContentName", "PersonDataTypeName"});
                    for (ExtPersonData epd : epdlist) {
                        if (!StringUtils.isBlank(epd.getContent())) {
                            extPersonDataInfo.put(epd.getPersonDataTypeName(),
                                    toDataMapFiltered(epd, omitAttribs, false, true));
                        }
                    }
                }
                result.put("extpersondata", extPersonDataInfo);
            }
            // Each GUID was already quoted and JSON-escaped, so List.toString yields a JSON array
            // text. For example, two GUIDs give ["g1", "g2"], and none gives [].
            return new KeyValuePair<>(result, extGuidJsonEntries.toString());
        } catch (Exception ex) {
            throw new ErrorCodeException("Did not find ExtPersonData entry in database", 404, ex);
        }
    }

    protected Map<String, Object> getUserStatusByName(final String id, final AppContext appContext,
                                                      final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        SecSignID secsignid = getSecSignIdByName(id, appContext, connection);
        return getUserStatus(secsignid, appContext, connection);
    }

    private final Map<String, Object> getUserStatus(final SecSignID id, final AppContext appContext,
                                                    final Connection connection) throws SQLException, StatusException {
        Logger.logInfo("Get user status of secsign id '" + id + "'");
        return getUserStatusMap(
                id.getUserIdId(), true, appContext, connection);
    }

    private final Map<String, Object> getContactAndPersonData(final SecSignID id,
                                                              final AppContext appContext, final Connection connection) throws SQLException,
            StatusException, ErrorCodeException {
        Logger.logInfo("Get contact and person table of secsign id '" + id + "'");
        final Map<String, Object> result = personToMap(getPersonTable(id.getUserIdId(),
                appContext, connection), id.getUserIdId(), connection);
        // Extra person fields are added only with person data permission; otherwise only the basic
        // person map is returned.
        if (hasPermission(RestPermissions.personDataMethods, appContext, connection)) {
            addPersonFields(result, appContext, connection);
        }
        return result;
    }

    private final Map<String, Object> getIdProfile(final SecSignID id, final AppContext appContext,
                                                   final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        IdProfile idProfile = loadIdProfileForId(id, appContext);
        // Visibility defaults are applied before the profile is converted, so the map reflects
        // them.
        currentSession().applyVisibilityDefaults(id.getOrgId(), idProfile);
        Map<String, Object> idProfileData = IdProfileDao.toMap(idProfile);
        // Shadow data is added only for callers with profile data permission. A status-2 lookup
        // failure just leaves the "shadow" key out.
        if (hasPermission(RestPermissions.profileDataMethods, appContext, connection)) {
            // add shadow data
            try {
                IdProfileShadowDao idprsdao = new IdProfileShadowDao(appContext, getAuthContext());
                IdProfileShadow idprs = idprsdao.findShadow(id.getUserIdId(), getSessionOrgId(),
                        connection);
                if (idprs != null) {
                    Map<String, Object> shadow = IdProfileDao.toMap(idprs);
                    shadow.put("shadowactiontype", idprs.getShadowActionType());
                    idProfileData.put("shadow", shadow);
                }
            } catch (StatusException ex) {
                if (ex.getStatus() != 2) {
                    throw ex;
                }
            }
        }
        return idProfileData;
    }

    private final Map<String, Object> getDeletionGracePeriod(final SecSignID id, final AppContext appContext,
                                                             final Connection connection) throws SQLException, StatusException {
        Map<String, Object> result = new HashMap<>();
        result.put("dltgraceperiodbegin", id.getDltGracePeriodDate());
        result.put("dltgraceperiodduration", id.getDltGracePeriodDura());
        Date graceEndDate = null;
        // The end is the begin date plus the duration in days; a duration of 30 gives the date 30
        // days after the begin. If either value is missing, the end is an empty string rather than
        // null.
        if (id.getDltGracePeriodDate() != null && id.getDltGracePeriodDura() != null) {
            graceEndDate = DateUtils.addDays(id.getDltGracePeriodDate(),
                    id.getDltGracePeriodDura().intValue());
            result.put("dltgraceperiodend", graceEndDate);
        } else {
            result.put("dltgraceperiodend", "");
        }
        if (isUpdateAllowed("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod",
                appContext, connection)) {
            // add shadow data
            try {
                SecSignIDShadowDao ssisdao = new SecSignIDShadowDao(appContext, getAuthContext());
                SecSignIDShadow ssids = ssisdao.findOneBySecSignId(
                        id.getId(), getSessionOrgId(), connection);
                // Only a pending shadow that starts or prolongs the grace period is reported.
                // Shadows with other action types are ignored.
                if (ssids != null && (ActionType.ACTION_TYPE_DLT_START_GR_PERIOD.equals(ssids.getShadowActionType()) ||
                        ActionType.ACTION_TYPE_DLT_PROLONG_GR_PERIOD.equals(ssids.getShadowActionType()))) {
                    Map<String, Object> shadow = toDataMap(ssids);
                    shadow.put("shadowactiontype", ssids.getShadowActionType());
                    result.put("shadow", shadow);
                }
            } catch (StatusException ex) {
                if (ex.getStatus() != 2) {
                    throw ex;
                }
            }
        }
        return result;
    }

    @NotNull
    private final Map<String, Object> getPaymentUserInfo(@NotNull final SecSignID id, final AppContext appContext,
                                                         final Connection connection) throws ErrorCodeException {
        PaymentUserInfoDao paymentUserInfoDao = SecPkiSessionRegistry.getInstance().getPaymentUserInfoDao();
        CntngntUserTypeService cntngntUserTypeService = SecPkiSessionRegistry.getInstance().getCntngntUserTypeService();

        try {
            PaymentUserInfo paymentUserInfo = paymentUserInfoDao.findPaymentUserInfo(id.getUserIdId(), id.getOrgId());
            // A missing record is replaced by an empty one, so the map always has the payment info
            // keys.
            if (paymentUserInfo == null) {
                paymentUserInfo = new PaymentUserInfo();
            }
            var result = toDataMap(paymentUserInfo);
            // Titles come from the owner org of the SecSignID's org. The flag is true only when
            // the session language is "de".
            Map<Long, String> userTypeIdToTitleMap = cntngntUserTypeService.getNameMapByOrgId(OrgDao.getOwnerOrgId(id.getOrgId(), connection), "de".equals(getLanguage2()), false);
            result.put("usertypeidtotitlemap", userTypeIdToTitleMap);
            return result;
        } catch (DaoException | StatusException e) {
            throw new ErrorCodeException("Can't get paymentuserinfo", 500, e);
        }
    }

    private final Map<String, Object> getContingentInfo(final SecSignID id, final AppContext appContext,
                                                        final Connection connection) throws SQLException, StatusException, ErrorCodeException {
        UserContingentDao userContingentDao =
                BusinessLogicRegistry.getInstance(UserContingentDao.class);
        ContingentAssignService contingentAssignService =
                BusinessLogicRegistry.getInstance(ContingentAssignService.class);
        // Despite the name, this is true only when a SecSignID is logged in and it is a different
        // one from id. Without a current SecSignID it is false.
        final boolean onlySelfInfoAllowed =
                session.getCurrentSecSignId() != null && !session.getCurrentSecSignId().getId().equals(id.getId());
        final Map<String, Object> result = new HashMap<>();
        // A tenant org gets only tenant-level data and returns early; the SecSignID's own
        // contingent and assignment are never consulted.
        if (OrgDao.isTenant(getEffectiveOrgId(), connection)) {
            UserContingent userContingent = userContingentDao.findByTenantId(getEffectiveOrgId(), connection);
            if (userContingent != null) {
                final Map<String, Object> data = new HashMap<>();
                data.put("usercontingentmanager", "Admin");
                final String description = getTranslatedText("71000566");
                data.put("packages", BusinessLogicRegistry
                        .getInstance(ContingentPackageService.class)
                        .toPackageMaps(userContingent.getUserContingentId(), description, false, connection));
                data.put("path", "/");

                result.put("othercontingent", data);
            } else {
                final Map<String, Object> data = new HashMap<>();
                data.put("path", "/");
                data.put("usercontingentmanager", session.getCurrentSecSignId().getUserName());
                data.put("visibility", "hidden");

                result.put("nocontingentassigned", data);
            }
            return result;
        }
        // The result can hold several keys at once. For example, owncontingent can appear next to
        // othercontingent or invitationpending.
        final UserContingent owncontingent = userContingentDao.findBySecSignId(id, connection);
        if (owncontingent != null) {
            final Map<String, Object> data = new HashMap<>();
            data.put("usercontingentmanager", id.getUserName());
            final String description = getTranslatedText("71000566");
            data.put("packages", BusinessLogicRegistry
                    .getInstance(ContingentPackageService.class)
                    .toPackageMaps(owncontingent.getUserContingentId(), description, false, connection));
            data.put("path", "/rest/v2/UserContingent/Manage");
            // This overwrites the path set just above when the caller looks at another SecSignID.
            if (onlySelfInfoAllowed) {
                data.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getUserName());
            }
            result.put("owncontingent", data);
        }
        UsrCntngntAssign assign = contingentAssignService.findAssignByUserId(id.getUserIdId(), connection);
        if (assign != null) {
            UserContingent contingent = userContingentDao.findById(assign.getUserContingentId(), connection);
            // A confirmed assignment whose admin is id itself adds nothing here, since that
            // contingent is already reported as owncontingent.
            if (assign.getConfirmed()) {
                String admin = getSecSignIdForUser(contingent.getAdmin(), appContext, connection).getUserName();
                if (!admin.equalsIgnoreCase(id.getUserName())) {
                    final Map<String, Object> data = new HashMap<>();
                    data.put("usercontingentmanager", admin);
                    final String description = getTranslatedText("71000566");
                    data.put("packages", BusinessLogicRegistry
                            .getInstance(ContingentPackageService.class)
                            .toPackageMaps(contingent.getUserContingentId(), description, false, connection));
                    data.put("path", "/");
                    if (onlySelfInfoAllowed) {
                        data.put("path", "/rest/v2/UserContingentAssignment/?username=" + admin);
                    }
                    result.put("othercontingent", data);
                }
            } else {
                String admin = getSecSignIdForUser(contingent.getAdmin(), appContext, connection).getUserName();

                final Map<String, Object> data = new HashMap<>();
                data.put("path", "/");
                if (onlySelfInfoAllowed) {
                    data.put("path", "/rest/v2/UserContingentAssignment/?username=" + admin);
                }
                data.put("usercontingentmanager", admin);
                result.put("invitationpending", data);
            }
        } else {
            final Map<String, Object> data = new HashMap<>();
            data.put("path", "/");
            if (onlySelfInfoAllowed) {
                data.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getUserName());
            }
            data.put("usercontingentmanager", id.getUserName());
            data.put("visibility", onlySelfInfoAllowed ? "hidden" : "visible");

            result.put("nocontingentassigned", data);
        }
        return result;
    }

    private final Map<String, Object> getMobileDevices(final SecSignID id,
                                                       final AppContext appContext, final Connection connection) throws SQLException, ErrorCodeException {
        Logger.logInfo("Get mobile devices of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<>();
        try {
            MobileDevice[] devices = getIdServerClient().getDevices(id, (Long) null, connection);
            if (devices != null) {
                List<Long> deviceIds = null;
                // deviceIds is allocated only with this permission, and every use of it below is
                // guarded by the same flag.
                boolean grpMobileIfAllowed = hasPermission(RestPermissions.mobileDeviceMethods,
                        appContext, connection);
                if (grpMobileIfAllowed) {
                    deviceIds = new ArrayList<>();
                }

                for (MobileDevice device : devices) {
                    Map<String, Object> deviceData = toDataMap(device);
                    if (grpMobileIfAllowed) {
                        deviceIds.add(device.getId());
                    }
                    // The result is keyed by the device id as a string, one entry per device.
                    result.put(device.getId().toString(), deviceData);
                }

                if (grpMobileIfAllowed && !deviceIds.isEmpty()) {
                    MobDeviceShadowDao mobiledao = new MobDeviceShadowDao(appContext, getAuthContext());
                    List<MobDeviceShadow> deviceShadows = mobiledao.listShadowsByDevices(
                            deviceIds, getSessionOrgId(), connection);
                    if (!deviceShadows.isEmpty()) {
                        Map<Long, MobDeviceShadow> shadowMap = new HashMap<>();
                        for (MobDeviceShadow mobds : deviceShadows) {
                            // With several shadows for one device, the last one listed wins.
                            shadowMap.put(mobds.getDeviceId(), mobds);
                        }
                        // every value of the result is a device data map
                        for (Map<String, Object> deviceData : (Collection<Map<String, Object>>) (Collection<?>) result.values()) {
                            // The shadow is matched through the "id" entry of each device map. It
                            // is attached only where that value equals the key of shadowMap, which
                            // is the shadow's device id.
                            if (shadowMap.get(deviceData.get("id")) != null) {
                                deviceData.put("shadow", shadowMap.get(deviceData.get("id")));
                            }
                        }
                    }
                }
            }
        } catch (CodedAuthException | StatusException e) {
            Logger.logException(e);
        }

        return result;
    }

    private final Map<String, Object> getExtPersonDataOfPerson(final Long ownerPersonId,
                                                               final AppContext appContext, final Connection connection) throws StatusException, SQLException,
            ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getUserDetailsService().getExtPersonData(
                ownerPersonId);
    }

    @NotNull
    private final Map<String, Object> getUserGroups(@NotNull final SecSignID id,
                                                    final AppContext appContext, final Connection connection) throws SQLException,
            StatusException, ErrorCodeException {
        Logger.logInfo("Get user groups of secsign id '" + id + "'");
        Map<String, Object> result = new HashMap<>();
        final UserGroupDao2 groupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
        List<String> groupnames = groupDao.findByUserIdWithOptions(id.getUserIdId(), false, true, connection);
        List<UserGroup> groupInfos = SecPkiSessionRegistry.getInstance().getUserGroupService()
                .findUserGroups(groupnames, getSessionOrgId());
        for (UserGroup ug : groupInfos) {
            Map<String, Object> groupInfo = userGroupToMap(ug, connection);
            // Groups are keyed by name, so a repeated name keeps only the last group.
            result.put(ug.getName(), groupInfo);
        }
        return result;
    }

    protected Map<String, Object> getAppCreationQrCode(
            final String secsignid, final Long seccoreUserId, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        boolean tryRegister = false;
        // Bootstrap case: with no SecSignIDs and no certificate users at all, the permission and
        // existence checks are skipped.
        if (countSecSignIds(connection) < 1 && countCertificateUsers(connection) < 1) {
            tryRegister = true;
        }
        if (!tryRegister) {
            if (!session.checkPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode", (ProviderSupplier) appContext, connection)) {
                throw new ErrorCodeException("User '" + session.getCurrentLogin() + "' is not allowed to get app creation qr code.", 403);
            }
            // An existing SecSignID gives 409, after the 403 permission check.
            if ((Boolean) checkSecSignIdExists(secsignid, appContext, connection).get("exist")) {
                throw new ErrorCodeException("User '" + secsignid + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
            }
        }
        return getCreationQrCode(secsignid, getParameter("email"), seccoreUserId, appContext, connection);
    }

    private final Map<String, Object> getTotpAllowed(String secsignid, final AppContext appContext, final Connection connection) throws ErrorCodeException {
        SecSignID secSignID = getSecSignIdByName(secsignid, appContext, connection);
        // TOTP counts as allowed only if the stored secret has text. Null, empty or
        // whitespace-only means not allowed.
        boolean totpAllowed = StringUtils.hasText(secSignID.getTotpSecret());
        Logger.logTrace("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + secsignid + "'.");
        Map<String, Object> result = new HashMap<>();
        result.put("secsignid", secsignid);
        result.put("totpallowed", totpAllowed);

        return result;
    }

    private final Map<String, Object> getHistory(final SecSignID id, final AppContext appContext,
                                                 final Connection connection) throws SQLException, StatusException {
        Logger.logInfo("Get history of secsign id '" + id + "'");
        // Without a timespan parameter, buildHistory receives a null timeSpan.
        Date timeSpan = null;
        if (hasParameter("timespan")) {
            // -14 is the fallback when the parameter cannot be parsed. Positive values are
            // negated: 7 becomes -7, while -7 and 0 are kept as given.
            int days = -14;
            try {
                days = Integer.parseInt(getParameter("timespan"));
                if (days > 0) {
                    days *= -1;
                }
            } catch (Exception ex) {
                Logger.logError("Could not decode specified timespan '" + getParameter("timespan") + "'. Using -14 as default.");
            }
            timeSpan = DateUtils.daysFromNow(days);
        }
        return buildHistory(timeSpan, id, appContext, connection);
    }

}
