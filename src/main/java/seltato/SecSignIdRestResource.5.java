package seltato;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * REST resource for SecSign IDs.
 */
public class SecSignIdRestResource extends UserRestResource {

    private IdProfileConf idProfileConf;

    /**
     * Returns one entry per use, keyed by use id, plus a "statistics" entry with logincount,
     * lastlogindate and stattime.
     */
    private final Map<String, Object> buildHistory(Date sinceDate, SecSignID secSignId, AppContext serviceContext, Connection con)
            throws SQLException, StatusException {
        SecSignIdUseBl service = new SecSignIdUseBl(serviceContext, getAuthContext());
        long ms = System.currentTimeMillis();
        List<SecSignIDUse> uses = service.findUsesSince(secSignId.getId(), sinceDate, con);
        ms = System.currentTimeMillis() - ms;
        Logger.logVerbose("History for '" + secSignId.getUserName() + "' took " + ms + "ms.");
        Map<String, Object> useMap = new HashMap<>();
        int logincount = 0;
        Date lastlogindate = null;
        Date stattime = null;
        if (!uses.isEmpty()) {
            for (SecSignIDUse secSignIdUses : uses) {
                useMap.put(secSignIdUses.getUseId().toString(), asString(secSignIdUses));
                Date useDate = secSignIdUses.getUseDate();
                int useId = secSignIdUses.getSecSignIdUseTypeId().intValue();
                // Only use types 3 and 28 count as logins, but every use, of any type, goes into
                // useMap and can move stattime. Example: uses of type 3 on day 5, type 28 on day 2
                // and type 7 on day 9 give logincount 2, lastlogindate day 5 and stattime day 2.
                if (useId == 3 || useId == 28) {
                    logincount++;
                    if (lastlogindate == null || useDate.after(lastlogindate)) {
                        lastlogindate = useDate;
                    }
                }
                if ((stattime == null) || useDate.before(stattime)) {
                    stattime = useDate;
                }
            }
        } else if (sinceDate != null) {
            // No uses since sinceDate makes the method retry once over the whole history. The
            // retry passes null, so it cannot recurse again. The statistics then describe all
            // uses, and stattime is the earliest use ever, or null if the ID was never used.
            return buildHistory(null, secSignId, serviceContext, con);
        }
        // When sinceDate is given and uses were found, stattime reports the requested window start
        // instead of the earliest use found. Example: sinceDate is day 1 and uses fall on days 5,
        // 2 and 9; stattime is day 1, not day 2.
        if (sinceDate != null) {
            stattime = sinceDate;
        }
        Map<String, Object> statisticsMap = new HashMap<>();
        statisticsMap.put("logincount", logincount);
        statisticsMap.put("lastlogindate", lastlogindate);
        statisticsMap.put("stattime", stattime);
        // The statistics map shares useMap with entries keyed by use id strings. The key
        // "statistics" must never collide with such an id.
        useMap.put("statistics", statisticsMap);
        return useMap;
    }

    protected void updateUserStatus(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        // A missing or non-numeric status makes parseInt throw NumberFormatException before any
        // permission check.
        int newStatus = Integer.parseInt(getParameter("status"));
        String notificationText = StringUtils.nullToEmpty(getParameter("justification"));
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con)) {
            // Without the general updateUserStatus permission, status 1 additionally needs the
            // unblock permission and status 2 the block permission.
            if (newStatus == 1 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", serviceContext, con)) {
                throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update secsign id status.", 403);
            } else if (newStatus == 2 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", serviceContext, con)) {
                throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update secsign id status.", 403);
            }
        }
        Logger.logInfo("Update user status for secsignid  '" + userName + "' to " + UserStatus.getUserStatusAsString(newStatus) + ".");
        // Status 3 always needs the lockIrrevocably permission, even when the general update
        // permission is held.
        if (newStatus == 3 && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to lock a secsign id irrecovably.", 403);
        }
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        UserStatus status = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, sid.getUserIdId());
        changeUserStatus(sid.getUserIdId(), sid, status, newStatus, notificationText, serviceContext, con);
    }

    private final void lockSecSignIdByGuid(String extGUID, AppContext serviceContext, Connection con) throws ErrorCodeException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);
        }
        Logger.logInfo("Update user status for a secsignid with guid '" + extGUID + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        try {
            SecSignID[] secSignIds = bl.findByExtGuid(extGUID, getEffectiveOrgId(), con);
            // An unknown GUID gives 404, and a GUID matching several SecSign IDs gives 409. Only
            // exactly one match is locked.
            if (secSignIds == null || secSignIds.length < 1) {
                throw new ErrorCodeException("Did not find a SecSign ID for given GUID", 404);
            }
            if (secSignIds.length > 1) {
                throw new ErrorCodeException("Found " + secSignIds.length + " SecSign IDs via GUID with value " + extGUID + ".", 409);
            }
            Logger.logInfo("Found secsignid '" + secSignIds[0].getUserName() + "' for guid '" + extGUID + "'.");
            getIdServerClient().lockSecSignId(secSignIds[0], getSessionUserId(), null, null, "user locked via an external guid", con);
        } catch (Exception ex) {
            throw new ErrorCodeException("User status of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
        }
    }

    private final void initUserStatus(SecSignID secSignId, boolean active, AppContext serviceContext, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        if (active) {
            UserStatus currentStatus = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, secSignId.getUserIdId());
            boolean notifyByMail = false;
            Long sessionUserId = getSessionUserId();
            applyUserStatus(secSignId.getUserIdId(), secSignId, currentStatus, 1, "intern user", sessionUserId, sessionUserId, notifyByMail, serviceContext, con);
            // Pending status shadows of this user in the session org are removed once the status
            // is applied directly. This keeps them from being confirmed later over it.
            new UserStatusShadowService(serviceContext, getAuthContext()).deleteShadowsByUserAndOrg(secSignId.getUserIdId(), getSessionOrgId(), con);
        } else {
            long userCount = -1;
            if (isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con)) {
                SecSignIdUseService useService = new SecSignIdUseService(serviceContext, getAuthContext());
                try {
                    AllSecSignIDUse probe = new AllSecSignIDUse();
                    probe.setUserStatusTypeId(1L);
                    probe.setOrgId(getSessionOrgId());
                    userCount = useService.countSecSignIdUses(probe, con);
                } catch (Exception ex) {
                    throw new ErrorCodeException("Cannot check number of SecSign ID user in system: " + ex.getMessage(), 500, ex);
                }
            }
            // The 4-eyes path needs both the updateUserStatus permission and at least two users
            // with status type 1 in the session org. If the permission is missing, userCount stays
            // -1 and the status is applied directly as in the active branch.
            if (isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", serviceContext, con) && userCount >= 2) {
                // Passing null as the current status leaves the change to changeUserStatus. The
                // new status is 6 rather than 1, so a second person has to complete the
                // activation.
                changeUserStatus(secSignId.getUserIdId(), secSignId, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", serviceContext, con);
            } else {
                UserStatus currentStatus = new UserStatusService(serviceContext, getAuthContext()).getLastUserStatus(con, secSignId.getUserIdId());
                boolean notifyByMail = false;
                Long sessionUserId = getSessionUserId();
                applyUserStatus(secSignId.getUserIdId(), secSignId, currentStatus, 1, "intern user", sessionUserId, sessionUserId, notifyByMail, serviceContext, con);
                new UserStatusShadowService(serviceContext, getAuthContext()).deleteShadowsByUserAndOrg(secSignId.getUserIdId(), getSessionOrgId(), con);
            }
        }
    }

    private final Map<String, Object> enableRestoration(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        // A user may enable restoration for their own ID, matched case-insensitively, without the
        // enableRestoration permission.
        if (!userName.equalsIgnoreCase(accessChecker.getLoggedInUserName())
                && !accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.enableRestoration", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to enable restoration for a secsign id.", 403);
        }
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        return createRestoreCode(sid, true, serviceContext, con);
    }

    private final Map<String, Object> createRestoreCode(SecSignID sid, boolean returnRestorationInfo, AppContext serviceContext, Connection con)
            throws ErrorCodeException, SQLException, StatusException {
        // The access token is checked before any request parameter is used.
        AccessTokenResource.checkAccessToken(sid, "SecSignIdDevice", getParameter("accesstoken"), accessChecker, con);
        String actionId = getParameter("restorecode");
        String email = getParameter("email");
        // Boolean.parseBoolean treats a missing value, or anything other than "true" in any case,
        // as false. Such requests disable restoration.
        boolean enable = Boolean.parseBoolean(getParameter("enable"));
        return setRestoration(sid, email, actionId, enable, true, returnRestorationInfo, serviceContext, con);
    }

    private final Map<String, Object> setRestoration(SecSignID sid, String email, String actionId, boolean enable, boolean store, boolean addDetails, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (enable) {
            Logger.logInfo("Enable restoration for secsignid '" + sid + "'.");
        } else {
            Logger.logInfo("Disable restoration for secsignid '" + sid + "'.");
        }
        // The email is replaced only when one is given and differs from the stored one. The new
        // address is then marked unverified.
        if (store && !StringUtils.isEmpty(email)) {
            IdProfileDao dao = new IdProfileDao(serviceContext, getAuthContext());
            IdProfile existingProfile = loadIdProfile(sid.getUserName(), true, serviceContext, con);
            if (!StringUtils.isEqual(existingProfile.getEmailAddress(), email)) {
                IdProfile relation = new IdProfile();
                relation.setUserIdId(sid.getUserIdId());
                IdProfile newData = new IdProfile();
                newData.setEmailAddress(email);
                newData.setEmailAddressVerifd(Boolean.FALSE);
                try {
                    dao.updateProfile(newData, relation, con);
                } catch (BoException ex) {
                    throw new ErrorCodeException("Cannot update id profile of SecSignID '" + sid.getUserName() + "': " + ex.getMessage(), ex);
                }
            }
        }
        try {
            // No mail is sent. The code is returned to the caller in the "restorecode" entry
            // instead.
            boolean dontSendMail = true;
            Long orgId = sid.getOrgId();
            String code = getIdServerClient().generateRestoreCode(sid.getUserName(), orgId, enable, false, dontSendMail, actionId, null, con);
            // The code and the temp-account flag are set on sid before getRestorationInfo reads
            // it.
            sid.setRestoreCode(code);
            sid.setIsTempAccount(Boolean.TRUE);
            Map<String, Object> restorationInfo;
            if (addDetails) {
                restorationInfo = getRestorationInfo(sid, serviceContext, con);
            } else {
                restorationInfo = new HashMap<>();
            }
            restorationInfo.put("restorecode", code);
            return restorationInfo;
        } catch (CodedAuthException ex) {
            Logger.logException(ex);
            int errorCode = 9000000;
            String[] rvArray = null;
            // Auth error code 17 maps to 6500000 with the user name as its argument. Every other
            // auth error maps to 9000000.
            if (ex.getCode() == 17) {
                errorCode = 6500000;
                rvArray = new String[1];
                rvArray[0] = sid.getUserName();
            }
            throw new ErrorCodeException(ex.getMessage(), errorCode, rvArray, ex);
        }
    }

    protected void updateCustomerIdViaSecSignId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        updateCustomerIdOfUser(sid.getUserIdId(), serviceContext, con);
    }

    private final void updateLoginMethodChecked(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update login type.", 403);
        }
        updateLoginMethod(userName, serviceContext, con);
    }

    private final void updateLoginMethod(String userName, AppContext serviceContext, Connection con) throws SQLException, ErrorCodeException, StatusException {
        Logger.logInfo("Update user login method for SecSign ID '" + userName + "'.");

        List<Long> loginMethodIds = getLongParameterList("loginmethodselection");
        List<String> loginMethodNames = new LinkedList<>();
        // One login method id can map to several groups. All their names are collected, and
        // duplicates are allowed in the list.
        for (Long id : loginMethodIds) {
            List<UserGroup> loginMethodUserGroups = UserGroupLookup.getUserGroupsForLoginType(getSessionOrgId(), con, id);
            for (UserGroup loginMethodUser : loginMethodUserGroups) {
                loginMethodNames.add(loginMethodUser.getName());
            }
        }

        UserGroupDao dao = new UserGroupDao(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);

        Set<String> currentUserGroupNames = new HashSet<>();
        try {
            for (UserGroup currentUserGroupName : dao.findByUserIdWithOptions(sid.getUserIdId(), false, false, con)) {
                // Null names and "Anonymous", compared case-insensitively, are left out. They are
                // therefore not passed back into the membership update.
                if (currentUserGroupName.getName() != null && !currentUserGroupName.getName().equalsIgnoreCase("Anonymous")) {
                    currentUserGroupNames.add(currentUserGroupName.getName());
                } else {
                    Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                }
            }

        } catch (StatusException ex) {
            Logger.logError("Cannot get usergroups of user with id '" + sid.getUserIdId() + "'");
            throw new ErrorCodeException("User groups of user cannot be updated: " + ex.getMessage(), 500, ex);
        }

        // Replace the user's current login method groups with the selected ones
        List<String> allSelectedUserGroupNames = new LinkedList<>();
        // Every name from the org's group list is dropped from the user's current groups before
        // the selected login method groups are added. A selected group survives even if it is also
        // in that list.
        List<UserGroup> allGroups = UserGroupLookup.getAllUserGroups(getSessionOrgId(), con);
        if (!allGroups.isEmpty()) {
            for (UserGroup grp : allGroups) {
                allSelectedUserGroupNames.add(grp.getName());
            }
        }
        allSelectedUserGroupNames.forEach(currentUserGroupNames::remove);

        currentUserGroupNames.addAll(loginMethodNames);
        // With an empty resulting set, updateGroupMembership is not called and the memberships
        // stay as they are.
        if (CollectionUtils.isNotEmpty(currentUserGroupNames)) {
            SecPkiSessionRegistry.getInstance().getGroupMembershipService().updateGroupMembership(sid.getUserIdId(), currentUserGroupNames, false, true, getSessionOrgId(), getAuthContext());
        }

    }

    private final void updateLoginType(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateLoginType", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update login type.", 403);
        }
        updateLoginTypeById(userName, getSessionOrgId(), serviceContext, con);
    }

    private final void updateLoginTypeById(String userName, Long orgId, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        Logger.logInfo("Update user login type for SecSign ID '" + userName + "'.");

        // The login type comes from "logintype" or "userlogintype". An empty value and a
        // non-integer value are both rejected with 400 before the SecSign ID is loaded.
        String loginTypeParam = getParameter("logintype", "userlogintype");
        if (StringUtils.isEmpty(loginTypeParam)) {
            throw new ErrorCodeException("Cannot update login type as no login type was specified for SecSignID '" + userName + "'.", 400);
        }
        Integer loginType;
        try {
            loginType = Integer.valueOf(loginTypeParam);
        } catch (NumberFormatException ex) {
            throw new ErrorCodeException("Cannot parse login type (" + loginTypeParam + ") of SecSignID '" + userName + "': " + ex.getMessage(), 400, ex);
        }

        SecSignID sid = getSecSignId(userName, orgId, true, serviceContext, con);

        try {
            BusinessLogicRegistry.getInstance(SecSignIdBL.class).updateLoginType(sid, loginType, con);
        } catch (CodedAuthException ex) {
            throw new StatusException("Cannot update login type of SecSignID '" + userName + "'", ex);
        }
    }

    private final void updateExtData(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtData", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update extended data.", 403);
        }
        String extDataType = getParameter("extdatatype");
        List<String> extData = getStringList("extdata");
        String[] extData2 = toStringArray(extData);
        if (StringUtils.isEmpty(extDataType)) {
            throw new ErrorCodeException("Cannot update ext data for for secsignid '" + userName + "'. No ext data type was given.", 400);
        }
        // A qualified type name is accepted as well. "ExtPersonData.xyz" is looked up as "xyz".
        if (extDataType.startsWith("ExtPersonData.")) {
            extDataType = extDataType.substring("ExtPersonData.".length());
        }
        Logger.logInfo("Update user ext data '" + extDataType + "' for secsignid '" + userName + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);

        PersonDataType dataType = new PersonDataTypeDao(serviceContext, getAuthContext()).findType(extDataType, con);
        if (dataType == null) {
            throw itemNotFoundError("personDataType", (Object) extDataType);
        }
        int typeId = dataType.getId().intValue();

        // Ext type ids go through storeExtField, with its permission and shadow handling. Other
        // person data types are written directly here.
        if (PersonDataTypeDao.isExtTypeId(dataType.getId())) {
            storeExtField(userName, typeId, extData2, serviceContext, con);

        } else if (extData2 == null) {
            bl.deleteExtPersonData(userName, getEffectiveOrgId(), typeId, con);
        } else {
            // All values are validated before anything is written, so one invalid value leaves the
            // stored data unchanged.
            for (String s : extData2) {
                validatePersonData(sid.getUserIdId(), dataType, s, serviceContext, con);
            }
            try {
                bl.updateExtPersonData(userName, getEffectiveOrgId(), typeId, extData2, con);
            } catch (BoException ex) {
                Logger.logException(ex, "Cannot update ext data '" + extDataType + "'");
                throw createInternalError("Cannot update ext '" + extDataType + "'", ex);
            }
        }
    }

    /**
     * Returns null for a null or empty list. Callers rely on this to treat "no values" as a
     * delete.
     */
    private static String[] toStringArray(List<String> list) {
        if (!CollectionUtils.isNotEmpty(list)) {
            return null;
        }
        List<String> listCopy = new ArrayList<>(list);
        return listCopy.toArray(new String[0]);
    }

    protected void updateExtLoginName(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external signme login name.", 403);
        }
        updateExtField(userName, 12, serviceContext, con);
    }

    protected void updateExtGuid(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external guid.", 403);
        }
        updateExtField(userName, 11, serviceContext, con);
    }

    protected void updateExtPersonId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update person id.", 403);
        }
        updateExtField(userName, 14, serviceContext, con);
    }

    protected void updateExtCustomerId(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update customer id.", 403);
        }
        updateExtField(userName, 15, serviceContext, con);
    }

    protected void updateExtEppn(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external eppn.", 403);
        }
        updateExtField(userName, 16, serviceContext, con);
    }

    protected void updateExtEmployeeNumber(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update external employee number.", 403);
        }
        updateExtField(userName, 17, serviceContext, con);
    }

    /**
     * Maps the type id to the request parameter holding its values. The ids handled here must
     * match those in storeExtField. An id missing from either switch is rejected as an unknown
     * parameter.
     */
    protected void updateExtField(String userName, int type, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String extField;
        switch (type) {
            case 11:
                extField = "extguid";
                break;
            case 12:
                extField = "extusername";
                break;
            case 14:
                extField = "extpersonid";
                break;
            case 16:
                extField = "exteppnshibboleth";
                break;
            case 17:
                extField = "extemployeeno";
                break;
            case 15:
                extField = "extcustomerid";
                break;
            default:
                throw unknownPostedParameterError();
        }
        String[] extData = toStringArray(getStringList(extField));
        storeExtField(userName, type, extData, serviceContext, con);
    }

    /**
     * Type ids are 11, 12, 14, 15, 16 and 17. Each has its own permission, which decides between
     * the shadow path and the direct write.
     */
    private final void storeExtField(String userName, int type, String[] extData, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        String extFieldName;
        String permission;
        switch (type) {
            case 11:
                extFieldName = "guid";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                break;
            case 12:
                extFieldName = "user/login name";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                break;

            case 14:
                extFieldName = "person id";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                break;
            case 16:
                extFieldName = "eppn shibboleth";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                break;

            case 17:
                extFieldName = "employee number";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                break;

            case 15:
                extFieldName = "customer id";
                permission = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                break;
            default:
                throw unknownPostedParameterError();
        }
        Logger.logInfo("Update user external '" + extFieldName + "' for secsignid '" + userName + "'.");
        SecSignIdBL bl = new SecSignIdBL(serviceContext, getAuthContext());
        SecSignID sid = loadSecSignId(userName, serviceContext, con);
        PersonDataType dataType = loadPersonDataType(sid.getUserIdId(), type, extData, serviceContext, con);

        // Holders of the field's permission do not write the value directly. It is queued in the
        // shadow table as a pending change awaiting confirmation. Callers without it update or
        // delete the live ext person data at once.
        if (isAllowed(permission, serviceContext, con)) {
            ExtPersDatShadowDao extShadowDao = new ExtPersDatShadowDao(serviceContext, getAuthContext());
            // Unique values may not be claimed while another SecSign ID has a pending shadow with
            // the same value. A pending shadow of this same user, matched case-insensitively by
            // name, does not block.
            if (ByteUtils.isNotEmpty(extData) && dataType.getUniqueValue()) {
                for (String s : extData) {
                    SecSignID id = extShadowDao.findSecSignIdOfShadow(s, type, getSessionOrgId(), con);
                    if ((id != null)) {
                        if (!id.getUserName().equalsIgnoreCase(userName)) {
                            throw new ErrorCodeException("Cannot update SecSignID because ext " + extFieldName + " shadow entry '" + s + "' already exists and waits for confirmation.", 409);
                        }
                    }
                }
            }
            try {
                ExtPersonData extData2 = bl.getExtPersonDataForSecSignId(userName, getEffectiveOrgId(), (long) type, con);
                // A shadow is built from an existing ext person data row. If none exists, a row
                // holding one empty string is inserted first as the base.
                if (extData2 == null) {
                    UserIdService service = new UserIdService(serviceContext, getAuthContext());
                    UserId userId2 = service.getUserId(sid.getUserIdId(), con);
                    asString(userId2);
                    extData2 = new ExtPersonDataDao(serviceContext, getAuthContext()).insertExtPersonData(userId2.getPersonId(), Long.valueOf(type), new String[]{""}, getSessionOrgId(), con);
                }
                // Each value gets its own UPDATE shadow. No values produce a single DELETE shadow.
                if (ByteUtils.isNotEmpty(extData)) {
                    for (String s : extData) {
                        storeExtPersonDataShadow(s, extData2, userName, con);
                    }
                } else {
                    storeExtPersonDataShadow(null, extData2, userName, con);
                }
            } catch (BoException ex) {
                throw createInternalError("Cannot store ext person data of SecSignID '" + userName + "' in shadow table", ex);
            }
        } else {
            if (ByteUtils.isNullOrEmpty(extData)) {
                bl.deleteExtPersonData(userName, getEffectiveOrgId(), type, con);
            } else {
                try {
                    bl.updateExtPersonData(userName, getEffectiveOrgId(), type, extData, con);
                } catch (BoException ex) {
                    throw new ErrorCodeException("Cannot update ext " + extFieldName + ": " + ex.getMessage(), 500, ex);
                }
            }
        }
        // The cache is cleared on both the shadow path and the direct path.
        clearCache();
    }

    private final void storeExtPersonDataShadow(String newData, ExtPersonData extData, String userName, Connection con) throws ErrorCodeException, BoException, StatusException, SQLException, LookupException {
        ExtPersDatShadowDao extShadowDao = new ExtPersDatShadowDao(AppContext.current(), getAuthContext());
        ExtPersDatShadow shadow = extShadowDao.createShadowFromData(extData);
        shadow.setShadowCreatedBy(getSessionUserId());
        shadow.setShadowOrgId(getSessionOrgId());
        shadow.setShadowDateCreated(new Date());
        // A null value marks the shadow as a DELETE with no content. Any other value marks an
        // UPDATE carrying that value.
        if (null == newData) {
            shadow.setShadowActionType(ActionType.DELETE);
            shadow.setContent(null);
        } else {
            shadow.setShadowActionType(ActionType.UPDATE);
            shadow.setContent(newData);
        }
        try {
            extShadowDao.insertShadow(shadow, con);
        } catch (SQLIntegrityConstraintViolationException ex) {
            throw new ErrorCodeException("Cannot update ext person data of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, ex);
        }
    }

    protected Map<String, Object> updateBbsAndExportData(String userName, AppContext serviceContext, Connection con) throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", serviceContext, con)) {
            throw new ErrorCodeException("User '" + accessChecker.getCurrentUserName() + "' is not allowed to update bbs data and export data.", 403);
        }
        // The response map is never filled and is always returned empty.
        Map<String, Object> responseObj = new HashMap<>();
        if (isAllowed("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", serviceContext, con)) {
            Logger.logVerbose("Store idprofile for secsignid '" + userName + "' in shadow database table.");
            IdProfile idProfile = loadIdProfile(userName, false, serviceContext, con);
            IdProfileShadowDao shadowDao = new IdProfileShadowDao(serviceContext, getAuthContext());
            IdProfileShadow shadow = shadowDao.createShadowFromProfile(idProfile);
            shadow.setShadowOrgId(getSessionOrgId());
            shadow.setShadowCreatedBy(getSessionUserId());
            shadow.setShadowDateCreated(new Date());
            // The profile is queued as a DELETE shadow with both BBS export dates cleared. It
            // takes effect only once confirmed.
            shadow.setShadowActionType(ActionType.DELETE);
            shadow.setBbsExportDate1(null);
            shadow.setBbsExportDate2(null);
            try {
                shadowDao.insertShadow(shadow, con);
            } catch (BoException ex) {
                throw createInternalError("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", ex);
            } catch (SQLIntegrityConstraintViolationException ex) {
                throw new ErrorCodeException("Cannot update id profile of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, ex);
            }
        } else {
            reactivateUser(loadSecSignId(userName, serviceContext, con), getSessionUserId(), null, serviceContext, con);
        }
        return responseObj;
    }

}
