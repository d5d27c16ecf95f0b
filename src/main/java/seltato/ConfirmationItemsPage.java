/*
 * Lists, confirms and discards pending changes that are held as shadow records of the session
 * organisation until a second user confirms them. executeGet gathers each kind of shadow into
 * resultMap under the keys in itemTypes. Each entry pairs the pending values with the current
 * record under "old-" prefixed keys, and kinds or entries the session user may not act on are
 * dropped. getTemplateBuilder then renders resultMap into an HTML pattern, so executeGet must run
 * first on the same instance. executePost confirms one item by type and id and refuses shadows the
 * session user created, while executePut deletes shadows without applying them.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.pintan.bo.Pin;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.PersonShadow;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * resultMap, getParam, getSessionOrgId, getSessionUserId, getAuthContext, buildPath, checkUserId
 * and the map converters such as toDataMap and shadowToMap are not declared here; they are
 * inherited from SecSignIdRestResource or its ancestors.
 */
public class ConfirmationItemsPage extends SecSignIdRestResource {

    /**
     * Keys of resultMap that getTemplateBuilder walks in this order, each filling a %<key>list%
     * placeholder. They name the GET result groups. The item types accepted by executePost and
     * executePut overlap with these but are not the same: for example "migration" here is
     * "secsignid_migration" there.
     */
    private static final String[] itemTypes = new String[]{
            "idprofile", "idprofile_mobnum", "idprofile_pwdletter", "person", "contact",
            "devices", "extdata", "secsignidstatus", "userstatus",
            "autolocksecsignid", "secsignid", "migration", "exportbbs",
            "dltgraceperiod"};

    /**
     * Fills resultMap for the confirmation list. The getConfirmationItems right is checked before
     * any shadow is read. Each loader then decides from its own rights whether its group appears.
     * A group the user may not see is stored as null rather than left out, except that a non-empty
     * idprofile result writes only the keys it contains.
     */
    @Override
    protected void executeGet(AppContext appCtx, Connection con)
            throws SQLException, StatusException, ErrorCodeException {
        // check user
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems", appCtx, con)) {
            // The request ends with 403 here, so none of the loaders below run for a user without
            // the list right.
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of items and actions to be confirmed.", 403);
        }
        // list userstatus user items
        Map<String, Map<String, Object>> userStatusMap = loadUserStatusItems(appCtx, con);
        // loadUserStatusItems returns an empty map without the userStatusMethods right. Otherwise
        // it holds only the groups that had visible items and passed validation, so get can return
        // null for any of the three keys in this branch as well.
        if (!userStatusMap.isEmpty()) {
            resultMap.put("secsignidstatus", userStatusMap.get("secsignidstatus"));
            resultMap.put("userstatus", userStatusMap.get("userstatus"));
            resultMap.put("autolocksecsignid", userStatusMap.get("autolocksecsignid"));
        } else {
            resultMap.put("secsignidstatus", null);
            resultMap.put("userstatus", null);
            resultMap.put("autolocksecsignid", null);
        }
        // list idprofile items
        Map<String, Map<String, Object>> idProfileMap = loadIdProfileItems(appCtx, con);
        // putAll writes only the keys loadIdProfileItems set. For example, a result holding just
        // "exportbbs" leaves "idprofile", "idprofile_mobnum" and "idprofile_pwdletter" unwritten
        // in this branch.
        if (!idProfileMap.isEmpty()) {
            resultMap.putAll(idProfileMap);
        } else {
            resultMap.put("idprofile", null);
            resultMap.put("idprofile_mobnum", null);
            resultMap.put("idprofile_pwdletter", null);
            resultMap.put("exportbbs", null);
        }
        // list person items
        resultMap.put("person", createFirstSecSignId(appCtx, con));
        // list contact items
        resultMap.put("contact", getUserList(appCtx, con));
        // list devices items
        resultMap.put("devices", loadDeviceItems(appCtx, con));
        // List extdata items
        resultMap.put("extdata", loadExtDataItems(appCtx, con));
        // list secsignid items
        Map<String, Map<String, Object>> secsignidMap = createCertificateUser(appCtx, con);
        // createCertificateUser yields the three secsignid groups. As with the status groups, a
        // key missing from a non-empty result reads back as null.
        if (!secsignidMap.isEmpty()) {
            resultMap.put("secsignid", secsignidMap.get("secsignid"));
            resultMap.put("migration", secsignidMap.get("migration"));
            resultMap.put("dltgraceperiod", secsignidMap.get("dltgraceperiod"));
        } else {
            resultMap.put("secsignid", null);
            resultMap.put("migration", null);
            resultMap.put("dltgraceperiod", null);
        }
    }

    /**
     * Collects the secsignid shadows of the session organisation into up to three groups.
     * "secsignid" holds password resets, "migration" holds migrations, and "dltgraceperiod" nests
     * "editdltgraceperiod" and "deletedltgraceperiod". Each entry holds the shadow data, its
     * creation metadata and the current secsignid under "old-" keys. A group goes into the result
     * only when its validateUserName(s) check and its own right both pass, so the returned map may
     * be empty.
     */
    @NotNull
    private Map<String, Map<String, Object>> createCertificateUser(final AppContext appCtx, final Connection con)
            throws StatusException, SQLException {
        final Map<String, Map<String, Object>> map = new HashMap<>();
        // Any one of the three rights is enough to load the shadows. Without all three, the empty
        // map is returned and executeGet stores nulls for the three keys.
        if (AccessChecker.isAllowed(RestPermissions.passwordMethods, appCtx, con) ||
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", appCtx, con) ||
                AccessChecker.isAllowed("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appCtx, con)
        ) {
            final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(appCtx, getAuthContext());
            final SecSignIdBL secSignIdBL = new SecSignIdBL(appCtx, getAuthContext());
            // One lookup of the current secsignid follows for each shadow, so the work grows with
            // the number of pending secsignid shadows in the organisation.
            final List<SecSignIDShadow> shadows = shadowDao.findByOrg(getSessionOrgId(), con);
            final Map<String, Object> editCertMap = new HashMap<>();
            final Map<String, Object> migrationMap = new HashMap<>();
            final Map<String, Object> dltgraceperiodEditMap = new HashMap<>();
            final Map<String, Object> dltgraceperiodDeleteMap = new HashMap<>();
            for (final SecSignIDShadow shadow : shadows) {
                // The entry starts from the shadow's own data; the creation metadata and the
                // secsignid id are added on top of it.
                final Map<String, Object> resultSet = toDataMap(shadow);
                resultSet.put("shadowdatecreated", shadow.getShadowDateCreated());
                resultSet.put("shadowcreatedby", shadow.getShadowCreatedBy());
                resultSet.put("shadowcreatedsecsignid", shadow.getShadowCreator());
                resultSet.put("secsignidid", shadow.getSecSignIdId());
                // The current record is found by the shadow's secsignid id, so the entry can show
                // the stored values next to the pending ones.
                final SecSignID currentSecSignId = secSignIdBL.findSecSignIdById(shadow.getSecSignIdId(), con);
                final Map<String, Object> secSignIDMap = secSignIdToMap(currentSecSignId);
                // prefixKeys renames every key of the current record; for example "x" becomes
                // "old-x". Current and pending values then sit side by side in one flat map
                // without overwriting each other.
                resultSet.putAll(prefixKeys("old-", secSignIDMap));
                // Action types 22 and 23 are tested before the migration flag, so a grace-period
                // shadow lands in a grace-period map even when its migration flag is set.
                if (ActionType.ACTION_TYPE_22.equals(shadow.getShadowActionType())) {
                    // Grace-period entries are keyed by user name; a second shadow with the same
                    // name replaces the first in that map.
                    dltgraceperiodEditMap.put(shadow.getUserName(), resultSet);
                } else if (ActionType.ACTION_TYPE_23.equals(shadow.getShadowActionType())) {
                    dltgraceperiodDeleteMap.put(shadow.getUserName(), resultSet);
                } else {
                    if (shadow.isMigration()) {
                        resultSet.put("newsecsignidusername", shadow.getNewUserName());
                        // The key is String.valueOf of the user name, so a null name becomes the
                        // key "null", and a later shadow with the same name replaces an earlier
                        // one. Only migration entries get "newsecsignidusername".
                        migrationMap.put(String.valueOf(shadow.getUserName()), resultSet);
                    } else {
                        // Boolean.TRUE.equals treats a null reset flag as false, so such a shadow
                        // falls through to the warning below.
                        if (Boolean.TRUE.equals(shadow.getResetPassword())) {
                            editCertMap.put(String.valueOf(shadow.getUserName()), resultSet);
                            // The continue skips the warning. The warning is reached only by
                            // shadows that match none of the groups; those are logged and left out
                            // of every group.
                            continue;
                        }
                        Logger.logWarning("Found a secsignid shadow entry which is neither a migration nor a password reset for secsignid '" + shadow.getUserName() + "'.");
                    }
                }
            }
            // Both checks must pass. The validateUserNames call and the isAllowed call use the
            // same passwordMethods key.
            if (validateUserNames(RestPermissions.passwordMethods, appCtx, con)) {
                if (AccessChecker.isAllowed(RestPermissions.passwordMethods, appCtx, con)) {
                    map.put("secsignid", editCertMap);
                }
            }
            // Migration entries use the single-name validateUserName, unlike the password group
            // above.
            if (validateUserName("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", appCtx, con)) {
                if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", appCtx, con)) {
                    map.put("migration", migrationMap);
                }
            }
            if (validateUserName("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appCtx, con)) {
                if (AccessChecker.isAllowed("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appCtx, con)) {
                    // getTemplateBuilder reads the inner keys "editdltgraceperiod" and
                    // "deletedltgraceperiod" when it renders this group. An empty inner map
                    // renders as an empty placeholder.
                    final Map<String, Object> dltgraceperiodMap = new HashMap<>();
                    dltgraceperiodMap.put("editdltgraceperiod", dltgraceperiodEditMap);
                    dltgraceperiodMap.put("deletedltgraceperiod", dltgraceperiodDeleteMap);
                    map.put("dltgraceperiod", dltgraceperiodMap);
                }
            }
        }
        return map;
    }

    /**
     * Builds the "contact" group from the contact shadows of the session organisation, or returns
     * null when none of the four update or delete rights is held. The result may carry
     * "editcontact" and "deletecontact", each keyed by the shadow's person id. Action type 3 sends
     * a shadow to the delete map and any other type to the edit map.
     */
    private Map<String, Object> getUserList(final AppContext appCtx, final Connection con) throws SQLException, StatusException {
        // permissions for update
        if (
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con) ||
                        AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con) ||
                        AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.deleteUserContact", appCtx, con) ||
                        AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteUserContact", appCtx, con)) {
            final ContactBl contactBl = new ContactBl(appCtx, getAuthContext());
            final ContactShadowBl contactShadowBl = new ContactShadowBl(appCtx, getAuthContext());
            final SecSignIdBL secSignIdBL = new SecSignIdBL(appCtx, getAuthContext());
            final PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
            UserIdService2 userIdService = new UserIdService2(appCtx, getAuthContext());

            // All contact shadows of the session organisation are read, and each one gets one or
            // two lookups for the affected account and one for the current contact.
            final List<ContactShadow> contactShadows = contactShadowBl.findByOrg(getSessionOrgId(), con);
            final Map<String, Object> result = new HashMap<>();
            final Map<String, Map<String, Object>> editMap = new HashMap<>();
            final Map<String, Map<String, Object>> deleteMap = new HashMap<>();
            for (final ContactShadow contactShadow : contactShadows) {
                final Map<String, Object> entryMap = shadowToMap(contactShadow, con);
                entryMap.put("contactid", contactShadow.getContactId());
                entryMap.put("shadowdatecreated", contactShadow.getShadowDateCreated());
                entryMap.put("shadowcreatedby", contactShadow.getShadowCreatedBy());
                entryMap.put("secsignid", contactShadow.getSecSignId());
                // The affected account is the person's secsignid when one exists. Otherwise it is
                // shown by the person's name and linked to the user profile path of the person's
                // user id.
                final SecSignID currentSecSignId = secSignIdBL.findByPersonId(contactShadow.getPersonId(), con);
                if (currentSecSignId == null) {
                    try {
                        final Person person = personDao.findPersonById(contactShadow.getPersonId(), con);
                        final UserId userId = userIdService.findUserIdByPersonId(person.getId(), con);
                        checkUserId(userId);
                        // Null name parts become empty strings, so a person with no names still
                        // yields the single space " ".
                        entryMap.put("affectedsecsignid", StringUtils.nullToEmpty(person.getFirstName()) + " " + StringUtils.nullToEmpty(person.getLastName()));
                        entryMap.put("affectedprofile", UserRestResource.buildPath(userId.getId()));
                    } catch (Exception e) {
                        // A failed person or user id lookup, including a rejection from
                        // checkUserId, is only logged. The entry is still listed, just without
                        // affectedsecsignid and affectedprofile.
                        Logger.logException(e);
                    }
                } else {
                    entryMap.put("affectedsecsignid", currentSecSignId);
                    entryMap.put("affectedprofile", buildPath(currentSecSignId));
                }
                // The current contact is fetched by the shadow's contact id, and its fields are
                // added under "old-" keys so the page can show both sides of the change.
                final Contact oldContact2 = contactBl.findById(contactShadow.getContactId(), con);
                final Map<String, Object> oldContactMap = contactToMap(oldContact2, con);
                entryMap.putAll(prefixKeys("old-", oldContactMap));
                if (ActionType.ACTION_TYPE_3.equals(contactShadow.getShadowActionType())) {
                    // Both maps are keyed by person id rather than contact id, so when two pending
                    // contact shadows of one person fall into the same map, only the later one is
                    // kept.
                    deleteMap.put(String.valueOf(contactShadow.getPersonId()), entryMap);
                } else {
                    editMap.put(String.valueOf(contactShadow.getPersonId()), entryMap);
                }
            }
            // The edit list and the delete list are gated separately by validateUserNames on
            // different permission sets. A list that fails its check is left out, and
            // getTemplateBuilder then renders it empty.
            if (validateUserNames(RestPermissions.userPersonDataMethods, appCtx, con)) {
                result.put("editcontact", editMap);
            }
            if (validateUserNames(RestPermissions.deleteContactMethods, appCtx, con)) {
                result.put("deletecontact", deleteMap);
            }
            return result;
        }
        // Returns null rather than an empty map. executeGet stores this as is, and
        // getTemplateBuilder treats it as no items.
        return null;
    }

    /**
     * Builds the "person" group: one entry per person shadow of the session organisation, keyed by
     * person id. Each entry holds the pending person data, the affected account and the current
     * person under "old-" keys. Returns null when validateUserNames fails for
     * userPersonDataMethods or when neither updateUserPersonData right is held.
     */
    private Map<String, Object> createFirstSecSignId(final AppContext appCtx, final Connection con)
            throws SQLException, StatusException, ErrorCodeException {
        if (!validateUserNames(RestPermissions.userPersonDataMethods, appCtx, con)) {
            return null;
        }
        // got permissions for create or confirm?
        if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con) ||
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con)) {
            final PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
            final PersonShadowDao shadowDao = new PersonShadowDao(appCtx, getAuthContext());
            final SecSignIdBL secSignIdBL = new SecSignIdBL(appCtx, getAuthContext());
            UserIdService2 userIdService = new UserIdService2(appCtx, getAuthContext());

            final List<PersonShadow> newPersons = shadowDao.findByOrgId(getSessionOrgId(), con);
            final Map<String, Object> personMap = new HashMap<>();
            for (PersonShadow newPerson : newPersons) {
                // The user id id needed by shadowToMap and personToMap comes from the secsignid
                // when the person has one. Otherwise it is looked up with a UserId example that
                // carries only the person id.
                final SecSignID currentSecSignId = secSignIdBL.findByPersonId(newPerson.getPersonId(), con);
                final Long userIdId;
                if (currentSecSignId != null) {
                    userIdId = currentSecSignId.getUserIdId();
                } else {
                    final UserId searchUserIdExample = new UserId();
                    searchUserIdExample.setPersonId(newPerson.getPersonId());
                    final List<UserId> userIds = userIdService.findByExample(searchUserIdExample, con);
                    if (userIds.isEmpty()) {
                        // A person shadow without any user id aborts the whole GET with an
                        // internal error; the entry is not simply skipped.
                        throw createInternalError("Found a person shadow entry to be confirmed by no userid", null);
                    }
                    // When several user ids match, the first one in the returned list is used.
                    userIdId = userIds.get(0).getId();
                }
                final Map<String, Object> entryMap = shadowToMap(newPerson, userIdId, con);
                // create a map for old and new data and for related secsignid
                entryMap.put("personid", newPerson.getPersonId());
                entryMap.put("shadowdatecreated", newPerson.getShadowDateCreated());
                entryMap.put("shadowcreatedby", newPerson.getShadowCreatedBy());
                entryMap.put("secsignid", newPerson.getSecSignId());
                // The displayed name parts come from the shadow, so they are the pending values,
                // not the stored ones.
                if (currentSecSignId == null) {
                    entryMap.put("affectedsecsignid", StringUtils.nullToEmpty(newPerson.getFirstName()) + " " + StringUtils.nullToEmpty(newPerson.getLastName()));
                    entryMap.put("affectedprofile", UserRestResource.buildPath(userIdId));
                } else {
                    entryMap.put("affectedsecsignid", currentSecSignId);
                    entryMap.put("affectedprofile", buildPath(currentSecSignId));
                }
                // The current person, loaded through findPersonWithContacts, provides the "old-"
                // side of the entry.
                final Person oldPerson = personDao.findPersonWithContacts(con, newPerson.getPersonId(), false);
                final Map<String, Object> oldPersonMap = personToMap(oldPerson, userIdId, con);
                // prefix keys for known attributes
                entryMap.putAll(prefixKeys("old-", oldPersonMap));
                // String.valueOf keys the entry by person id, so a second shadow of the same
                // person replaces the first.
                personMap.put(String.valueOf(newPerson.getPersonId()), entryMap);
            }
            return personMap;
        }
        return null;
    }

    /**
     * Builds the user status groups from the status shadows of the session organisation. Shadows
     * without an affected secsignid go to "userstatus". Shadows with one go to "autolocksecsignid"
     * when the shadow creator equals the affected user id, and to "secsignidstatus" otherwise.
     * Entries the session user may not act on are skipped, and each group is added only when it is
     * non-empty and passes validateUserName(s).
     */
    @NotNull
    private Map<String, Map<String, Object>> loadUserStatusItems(final AppContext appCtx, final Connection con)
            throws SQLException, StatusException {
        // Without userStatusMethods, the immutable Collections.emptyMap is returned; executeGet
        // only reads it.
        if (AccessChecker.isAllowed(RestPermissions.userStatusMethods, appCtx, con)) {
            final UserStatusShadowService shadowService = new UserStatusShadowService(appCtx, getAuthContext());
            final List<UserStatusShadow> shadows = shadowService.findShadowsByOrgId(getSessionOrgId(), con);
            final Map<String, Object> userAccountStatusItems = new HashMap<>();
            final Map<String, Object> secSignIdStatusItems = new HashMap<>();
            final Map<String, Object> lockInactiveItems = new HashMap<>();
            final Map<String, Map<String, Object>> result = new HashMap<>();
            // The helper services are created only when there is at least one shadow. With none,
            // all three groups stay empty and the result is empty.
            if (!shadows.isEmpty()) {
                final UserIdService2 userIdService2 = new UserIdService2(appCtx, getAuthContext());
                final PinAccountManager pinAccountManager = new PinAccountManager(appCtx, getAuthContext());
                final UserStatusService userStatusService = new UserStatusService(appCtx, getAuthContext());
                for (UserStatusShadow shadow : shadows) {
                    // The same false flag is passed here and to userStatusToMap below.
                    final Map<String, Object> entryMap = userStatusShadowToMap(shadow, appCtx, con, false);
                    // add shadow data
                    entryMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                    entryMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                    entryMap.put("secsignid", shadow.getSecSignId());
                    boolean isSecSignItem = false;
                    // A shadow without an affected secsignid is a plain account status change, and
                    // whether it is visible depends on the user id type.
                    if (shadow.getAffectedSecSignId() == null) {
                        try {
                            final UserId userId = userIdService2.getUserId(shadow.getUserIdId(), con);
                            checkUserId(userId);
                            final Person person = userId.getPerson();
                            // check if current user may see this
                            if (userId.getUserIdTypeId() == 4L) {
                                // A type 4 id needs the PINAccount right, type 1 the User right
                                // and type 17 the SecSignId right; any other type passes without
                                // an extra check. The continue runs inside the try, so the entry
                                // is skipped without reaching the catch.
                                if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", appCtx, con)) {
                                    continue;
                                }
                            } else if (userId.getUserIdTypeId() == 1L) {
                                if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserStatus", appCtx, con)) {
                                    continue;
                                }
                            } else if (userId.getUserIdTypeId() == 17L) {
                                if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", appCtx, con)) {
                                    continue;
                                }
                            }
                            if (userId.getUserIdTypeId() == 4L) {
                                // For type 4 the affected account is shown by the external account
                                // name of its PIN and linked to the PIN account path.
                                final Pin pin = pinAccountManager.findPinByUserIdId(con, userId.getUserIdId());
                                entryMap.put("affectedsecsignid", pin.getExtAccountName());
                                entryMap.put("affectedprofile", PinAccountResource.buildPath(pin.getPinId()));
                            } else {
                                if (person != null) {
                                    entryMap.put("affectedsecsignid", StringUtils.nullToEmpty(person.getFirstName()) + " " + StringUtils.nullToEmpty(person.getLastName()));
                                } else {
                                    // Without a person, the affected account is shown by
                                    // UserId.toString.
                                    entryMap.put("affectedsecsignid", userId.toString());
                                }
                                entryMap.put("affectedprofile", UserRestResource.buildPath(userId.getId()));
                            }
                        } catch (Exception ex) {
                            // Any lookup failure, including a rejection from checkUserId, is only
                            // logged. The entry then continues below without affectedsecsignid and
                            // affectedprofile.
                            Logger.logException(ex);
                        }
                    } else {
                        // SecSignID status
                        // check if current user may see this
                        if (!hasUserStatusPermission(shadow, appCtx, con)) {
                            continue;
                        }
                        // The flag selects between the two secsignid groups and the account group
                        // once the old status is added.
                        isSecSignItem = true;
                        entryMap.put("affectedsecsignid", shadow.getAffectedSecSignId());
                        entryMap.put("affectedprofile", buildPath(shadow.getAffectedSecSignId()));
                    }
                    // The last stored status of the user becomes the "old-" side of the entry.
                    final UserStatus oldUserStatus = userStatusService.getLastUserStatus(con, shadow.getUserIdId());
                    // check for irrecoverably locked
                    if (oldUserStatus.getUserStatusTypeId() == 3L) {
                        // When the last status has type 3, which the log text calls irrecoverably
                        // locked, all status shadows of that user id in the organisation are
                        // deleted and the entry is skipped. Listing can therefore write to the
                        // database.
                        Logger.logError("Found a userstatus shadow entry fur irrecoverably locked user with userID '" + shadow.getUserIdId() + "'. Will delete entry.");
                        shadowService.deleteShadowsByUserAndOrg(shadow.getUserIdId(), getSessionOrgId(), con);
                        continue;
                    }
                    final Map<String, Object> oldUserStatusMap = userStatusToMap(oldUserStatus, appCtx, con, false);
                    // prefix keys for known attributes
                    entryMap.putAll(prefixKeys("old-", oldUserStatusMap));
                    if (isSecSignItem) {
                        // shadow created by the affected user itself: automatic lock of an inactive SecSign ID
                        if (BooleanUtils.equalsNullSafe(shadow.getShadowCreatedBy(), shadow.getUserIdId())) {
                            lockInactiveItems.put(String.valueOf(shadow.getUserIdId()), entryMap);
                        } else {
                            secSignIdStatusItems.put(String.valueOf(shadow.getUserIdId()), entryMap);
                        }
                    } else {
                        userAccountStatusItems.put(String.valueOf(shadow.getUserIdId()), entryMap);
                    }
                }
            }
            // Empty groups are not published. A permitted user with nothing pending in a group
            // gets no key for it, and executeGet then stores null.
            if (!secSignIdStatusItems.isEmpty()) {
                // got permissions for create or confirm SecSignID status?
                if (validateUserNames(RestPermissions.secSignIdStatusMethods, appCtx, con)) {
                    result.put("secsignidstatus", secSignIdStatusItems);
                }
            }
            // got permissions for lock inactive SecSignID?
            if (!lockInactiveItems.isEmpty() && validateUserName("welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically", appCtx, con)) {
                // The auto-lock group is gated only by validateUserName for
                // lockInactiveSecSignIdAutomatically; no isAllowed check follows.
                result.put("autolocksecsignid", lockInactiveItems);
            }
            if (!userAccountStatusItems.isEmpty()) {
                if (validateUserNames(RestPermissions.userAccountStatusMethods, appCtx, con)) {
                    result.put("userstatus", userAccountStatusItems);
                }
            }
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * Builds the "extdata" group, keyed by ext person data id, from the external attribute shadows
     * of the session organisation. Returns null when validateUserNames or isAllowed fails for
     * extAttributeMethods. Shadows whose type has no matching right in hasExtDataPermission are
     * skipped. The old content comes from the person's data when the person has no secsignid, and
     * from the secsignid's data otherwise.
     */
    private Map<String, Object> loadExtDataItems(final AppContext appCtx, final Connection con) throws StatusException, SQLException, ErrorCodeException {
        if (!validateUserNames(RestPermissions.extAttributeMethods, appCtx, con)) {
            return null;
        }
        if (AccessChecker.isAllowed(RestPermissions.extAttributeMethods, appCtx, con)) {
            final ExtPersDatShadowDao extDataShadowDao = new ExtPersDatShadowDao(appCtx, getAuthContext());
            final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(appCtx, getAuthContext());
            final SecSignIdBL billSecSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
            UserIdService2 userIdService = new UserIdService2(appCtx, getAuthContext());
            final PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());

            final List<ExtPersDatShadow> extDataShadows = extDataShadowDao.findByOrg(getSessionOrgId(), con);
            final Map<String, Object> map = new HashMap<>();
            if (!extDataShadows.isEmpty()) {
                for (ExtPersDatShadow extPersDataShadow : extDataShadows) {
                    // typeId and personDataTypeId below both hold the same unboxed type id; typeId
                    // decides permission and the label, personDataTypeId the old-content lookup.
                    int typeId = extPersDataShadow.getPersonDataTypeId().intValue();
                    if (!hasExtDataPermission(typeId, appCtx, con)) {
                        continue;
                    }
                    Map<String, Object> entryMap = extDataShadowToMap(extPersDataShadow);
                    final Long personId = extPersDataShadow.getPersonId();
                    final String extDataName;
                    int personDataTypeId = extPersDataShadow.getPersonDataTypeId().intValue();
                    final String extDataNameInternally = PersonDataType.getPersonDataTypeAsString(typeId);
                    // The "type" value is the internal type string from its first space onwards,
                    // space included; for example "ab cd" gives " cd".
                    extDataName = extDataNameInternally.substring(extDataNameInternally.indexOf(' '));
                    // add shadow data
                    entryMap.put("extdataid", extPersDataShadow.getExtPersonDataId());
                    entryMap.put("personid", extPersDataShadow.getPersonId());
                    entryMap.put("content", extPersDataShadow.getContent());
                    entryMap.put("type", extDataName);
                    entryMap.put("shadowdatecreated", extPersDataShadow.getShadowDateCreated());
                    entryMap.put("shadowcreatedby", extPersDataShadow.getShadowCreatedBy());
                    entryMap.put("secsignid", extPersDataShadow.getSecSignId());
                    // Whether the person has a secsignid decides where the affected account and
                    // the old content come from.
                    SecSignID secsignid = billSecSignIdBl.findByPersonId(extPersDataShadow.getPersonId(), con);
                    String oldContent = null;
                    if (secsignid == null) {
                        // Unlike the contact list, lookup failures here are not caught, so one
                        // failing shadow aborts the whole GET.
                        Person person = personDao.findPersonById(personId, con);
                        UserId userId = userIdService.findUserIdByPersonId(personId, con);
                        checkUserId(userId);
                        entryMap.put("affectedsecsignid", StringUtils.nullToEmpty(person.getFirstName()) + " " + StringUtils.nullToEmpty(person.getLastName()));
                        entryMap.put("affectedprofile", UserRestResource.buildPath(userId.getId()));
                        StringResponse response = extPersonDataDao.findExtPersonData(Long.valueOf(personDataTypeId), personId, con);
                        // A null response leaves old-content null.
                        if (response != null) {
                            oldContent = response.getValue();
                        }
                        entryMap.put("old-content", oldContent);
                    } else {
                        entryMap.put("affectedsecsignid", secsignid);
                        entryMap.put("affectedprofile", buildPath(secsignid));
                        ExtPersonData extPersonData;
                        try {
                            Long orgId = secsignid.getOrgId();
                            // The current value is read through the secsignid's user name and that
                            // secsignid's organisation id, not the session organisation.
                            extPersonData = billSecSignIdBl.getExtPersonDataForSecSignId(secsignid.getUserName(), orgId, (long) personDataTypeId, con);
                        } catch (BoException e) {
                            // A BoException here is reported as a 500 ErrorCodeException, which
                            // also aborts the GET.
                            throw new ErrorCodeException("Cannot get current value from ext person data table for SecSign ID '" + secsignid + "' with type " +
                                    extPersDataShadow.getExtPersonDataId() + ": " + e.getMessage(), 500, e);
                        }
                        oldContent = extPersonData.getContent();
                        entryMap.put("old-content", oldContent);
                    }
                    // A second shadow for the same ext person data id replaces the first.
                    map.put(String.valueOf(extPersDataShadow.getExtPersonDataId()), entryMap);
                }
            }
            return map;
        }
        return null;
    }

    /**
     * Builds the "devices" group, keyed by mobile device id, from the device shadows of the
     * session organisation. Each entry carries the affected secsignid and its path. Returns null
     * when validateUserNames or isAllowed fails for mobileDeviceMethods, and skips shadows that
     * fail hasMobileDevicePermission. No "old-" values are added for devices.
     */
    private Map<String, Object> loadDeviceItems(final AppContext appCtx, final Connection con)
            throws StatusException, SQLException {
        if (!validateUserNames(RestPermissions.mobileDeviceMethods, appCtx, con)) {
            return null;
        }
        // got permissions for create or confirm?
        if (AccessChecker.isAllowed(RestPermissions.mobileDeviceMethods, appCtx, con)) {
            final MobDeviceShadowDao shadowDao = new MobDeviceShadowDao(appCtx, getAuthContext());
            final SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
            final List<MobDeviceShadow> shadows = shadowDao.listShadowsByOrg(getSessionOrgId(), con);
            final Map<String, Object> devicesMap = new HashMap<>();
            for (MobDeviceShadow shadow : shadows) {
                if (!hasMobileDevicePermission(shadow, appCtx, con)) {
                    continue;
                }
                final Map<String, Object> entryMap = toDataMap(shadow);
                entryMap.put("mobiledeviceid", shadow.getMobileDeviceId());
                entryMap.put("shadowdatecreated", shadow.getShadowDateCreated());
                entryMap.put("shadowcreatedby", shadow.getShadowCreatedBy());
                entryMap.put("secsignid", shadow.getSecSignId());
                // The affected secsignid is looked up by the shadow's secsignid id, not by person
                // as in the person, contact and extdata groups.
                final SecSignID secsignID = secSignIdBl.findSecSignIdById(shadow.getSecSignIdId(), con);
                entryMap.put("affectedsecsignid", secsignID);
                entryMap.put("affectedprofile", buildPath(secsignID));
                // A second shadow for the same device replaces the first.
                devicesMap.put(String.valueOf(shadow.getMobileDeviceId()), entryMap);
            }
            return devicesMap;
        }
        return null;
    }

    /**
     * Builds up to four idprofile groups, keyed by user id id. Action type 3 goes to "exportbbs"
     * with no old values, type 20 to "idprofile_mobnum", types 21 and 1 to "idprofile_pwdletter",
     * and any other type to "idprofile". The last three also get the current profile under "old-"
     * keys and a "sendpwdletter" flag. Returns an empty map when none of the three rights is held.
     */
    @NotNull
    private Map<String, Map<String, Object>> loadIdProfileItems(final AppContext appCtx, final Connection con) throws SQLException, StatusException {
        final Map<String, Map<String, Object>> map = new HashMap<>();
        // got permissions for create or confirm?
        if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con) ||
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appCtx, con) ||
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", appCtx, con)) {
            final IdProfileDao idProfileDao = new IdProfileDao(appCtx, getAuthContext());
            final IdProfileShadowDao shadowDao = new IdProfileShadowDao(appCtx, getAuthContext());
            final SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());

            final List<IdProfileShadow> idProfileShadows = shadowDao.findShadowsByOrg(getSessionOrgId(), con);
            final Map<String, Object> idProfileMap = new HashMap<>();
            final Map<String, Object> mobNumMap = new HashMap<>();
            final Map<String, Object> pwdLetterMap = new HashMap<>();
            final Map<String, Object> exportbbsYesNoMap = new HashMap<>();
            if (!idProfileShadows.isEmpty()) {
                for (IdProfileShadow idProfileShadow : idProfileShadows) {
                    final Map<String, Object> profileMap = IdProfileDao.toMap(idProfileShadow);
                    // add shadow data
                    profileMap.put("shadowdatecreated", idProfileShadow.getShadowDateCreated());
                    profileMap.put("shadowcreatedby", idProfileShadow.getShadowCreatedBy());
                    profileMap.put("secsignid", idProfileShadow.getSecSignId());
                    // The secsignid is found by the shadow's user id id. It is shown as the
                    // affected account and is also used to load the current profile below.
                    SecSignID secSignID = secSignIdBl.findByUserIdId(idProfileShadow.getUserIdId(), con);
                    profileMap.put("affectedsecsignid", secSignID);
                    profileMap.put("affectedprofile", buildPath(secSignID));
                    if (BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_3, idProfileShadow.getShadowActionType())) {
                        // Export entries keep only the shadow data and metadata; the current
                        // profile is not loaded for them.
                        exportbbsYesNoMap.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                    } else {
                        boolean isMobNum = BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_20, idProfileShadow.getShadowActionType());
                        // Types 21 and 1 mark a password-letter change. They are tested first in
                        // the chain below, so such a shadow never goes to the mobile number group.
                        boolean isPwdLetter = BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_21, idProfileShadow.getShadowActionType()) || BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_1, idProfileShadow.getShadowActionType());
                        IdProfile oldProfile2 = idProfileDao.findSecSignId(secSignID, con);
                        profileMap.putAll(prefixKeys("old-", IdProfileDao.toMap(oldProfile2)));
                        // sendpwdletter is true exactly when the entry goes to the password-letter
                        // group.
                        profileMap.put("sendpwdletter", isPwdLetter);
                        if (isPwdLetter) {
                            pwdLetterMap.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        } else if (isMobNum) {
                            mobNumMap.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        } else {
                            idProfileMap.put(String.valueOf(idProfileShadow.getUserIdId()), profileMap);
                        }
                    }
                }
            }
            // "idprofile" and "idprofile_pwdletter" are published together, so one of them may be
            // an empty map when only the other has entries.
            if (
                    (!idProfileMap.isEmpty() || !pwdLetterMap.isEmpty()) &&
                            validateUserName("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con) &&
                            AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con)) {
                // allowed to confirm idprofile or update of password letter
                map.put("idprofile", idProfileMap);
                map.put("idprofile_pwdletter", pwdLetterMap);
            }
            // Mobile number items need validateUserName on the mobile number right, but isAllowed
            // accepts either that right or the idprofile data right.
            if (!mobNumMap.isEmpty() &&
                    validateUserName("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appCtx, con) &&
                    (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con) ||
                            AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appCtx, con))
            ) {
                map.put("idprofile_mobnum", mobNumMap);
            }
            // Export items need both validateUserName and isAllowed on the BBS export right.
            if (!exportbbsYesNoMap.isEmpty() &&
                    validateUserName("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", appCtx, con) &&
                    AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", appCtx, con)
            ) {
                map.put("exportbbs", exportbbsYesNoMap);
            }
        }
        return map;
    }

    /**
     * Confirms one pending item. The first parameter is the item type, matched after toLowerCase,
     * and the second is its id. Every branch except default parses the id with Long.valueOf, so a
     * non-numeric id throws NumberFormatException. The confirm methods check rights, refuse with
     * 409 when the session user created a shadow, and then write the shadowed values.
     */
    @Override
    protected void executePost(final AppContext appCtx, final Connection con)
            throws SQLException, StatusException, ErrorCodeException {
        // When isRedirectEnabled is false, the request ends with the wrong-parameter-count error
        // before any parameter is read.
        if (!isRedirectEnabled()) {
            throw wrongParameterCountError();
        }
        final String itemType = getParam(0).toLowerCase();
        final String secsignID = getParam(1);
        // The session user id is read once here for the inline BBS export branch; the confirm
        // methods read it again themselves.
        final Long sessionUserId = getSessionUserId();
        Logger.logVerbose("Confirm item from shadow table '" + itemType + "' with id " + secsignID + " by user '" + AccessChecker.getCurrentUserName() + "'");
        // The accepted names differ from the GET keys: migration, auto-lock and BBS export items
        // carry a "secsignid_" prefix.
        switch (itemType) {
            // The three secsignid types share confirmSecSignId. That method decides between
            // migration, grace period and password reset from each shadow, not from the type given
            // here.
            case "secsignid":
            case "secsignid_migration":
            case "dltgraceperiod":
                // check for the 4 eyes principle and that current user is allowed to update user
                confirmSecSignId(Long.valueOf(secsignID), appCtx, con);
                break;
            case "person":
                // check for the 4 eyes principle and that current user is allowed to update user
                confirmPerson(Long.valueOf(secsignID), appCtx, con);
                break;
            case "devices":
                confirmDevices(Long.valueOf(secsignID), appCtx, con);
                break;
            case "contact":
                // check for the 4 eyes principle and that current user is allowed to update user
                confirmContact(Long.valueOf(secsignID), appCtx, con);
                break;
            case "idprofile":
            case "idprofile_mobnum":
            case "idprofile_pwdletter":
                confirmIdProfile(Long.valueOf(secsignID), appCtx, con);
                break;
            case "extdata":
                confirmExtData(Long.valueOf(secsignID), appCtx, con);
                break;
            // getExtPersonData applies the pending user status shadows of the given user id id for
            // all three status types.
            case "secsignidstatus":
            case "secsignid_autolocksecsignid":
            case "userstatus":
                getExtPersonData(Long.valueOf(secsignID), appCtx, con);
                break;
            case "secsignid_exportbbs":
                // Either the idprofile data right or the BBS export right allows this
                // confirmation.
                if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con) && !AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", appCtx, con)) {
                    throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update idprofile data.", 403);
                }
                final Long orgId = getSessionOrgId();
                final IdProfileShadowDao shadowDao12 = new IdProfileShadowDao(appCtx, getAuthContext());
                // Only action type 3 shadows of this user id id in the session organisation are
                // read. An empty result ends the request without an error.
                final List<IdProfileShadow> shadows12 = shadowDao12.findShadowsByActionTypes(Long.valueOf(secsignID), orgId, CollectionUtils.newList(ActionType.ACTION_TYPE_3), con);
                if (!shadows12.isEmpty()) {
                    final SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
                    for (IdProfileShadow idProfileShadow : shadows12) {
                        // The creator of a shadow cannot confirm it; this comparison enforces that
                        // and answers with 409.
                        if (idProfileShadow.getShadowCreatedBy().equals(sessionUserId)) {
                            throw new ErrorCodeException("Cannot confirm BBS data export because it has to be done by another user for the 4 eyes principle", 409);
                        }
                        final SecSignID secSignId = secSignIdBl.findByUserIdId(idProfileShadow.getUserIdId(), con);
                        // reactivateUser receives both the shadow creator and the confirming user,
                        // and it runs before the shadow is deleted.
                        reactivateUser(secSignId, idProfileShadow.getShadowCreatedBy(), sessionUserId, appCtx, con);
                        // deleteShadowsByActionType removes the action type 3 shadows of this user
                        // in the organisation. Any count other than exactly one fails with 400, and
                        // by then reactivateUser has already run.
                        final long count = shadowDao12.deleteShadowsByActionType(idProfileShadow.getUserIdId(), orgId, ActionType.ACTION_TYPE_3, con);
                        if (count != 1) {
                            throw new ErrorCodeException("Could not delete confirmation item for '" + itemType + "' with id '" + secsignID + "'. Deleted " + count + " entries", 400);
                        }
                    }
                }
                break;
            // An unknown item type ends with the unknown-parameter error and nothing is changed.
            default:
                throw unknownParameterError();
        }
    }

    /**
     * Discards pending items without applying them. It needs the deleteConfirmationItem right,
     * checked before the redirect check, and unlike executePost it does not compare the session
     * user with the shadow creator. The deletion counts returned by the calls below are not
     * checked.
     */
    @Override
    protected void executePut(final AppContext appCtx, final Connection con)
            throws SQLException, StatusException, ErrorCodeException {
        // check user
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem", appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of items and actions to be confirmed.", 403);
        }
        if (!isRedirectEnabled()) {
            throw wrongParameterCountError();
        }
        // The type is lowercased as in executePost, and each branch parses the id with
        // Long.valueOf.
        final String itemType = getParam(0).toLowerCase();
        final String id = getParam(1);

        switch (itemType) {
            // All three secsignid types make the same call with the same arguments, so the type
            // given does not narrow which kind of secsignid shadow is removed.
            case "secsignid":
                final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(appCtx, getAuthContext());
                shadowDao.deleteBySecSignId(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "secsignid_migration":
                final SecSignIDShadowDao shadowDao2 = new SecSignIDShadowDao(appCtx, getAuthContext());
                shadowDao2.deleteBySecSignId(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "dltgraceperiod":
                final SecSignIDShadowDao shadowDao3 = new SecSignIDShadowDao(appCtx, getAuthContext());
                shadowDao3.deleteBySecSignId(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "person":
                final PersonShadowDao pshadowDao = new PersonShadowDao(appCtx, getAuthContext());
                // Person shadows are deleted by person id within the session organisation.
                pshadowDao.deleteByPersonAndOrg(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "contact":
                final ContactShadowBl contactShadowBl = new ContactShadowBl(appCtx, getAuthContext());
                // Contact shadows are deleted by contact id within the session organisation.
                contactShadowBl.deleteByContact(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "devices":
                final MobDeviceShadowDao mobShadowDao = new MobDeviceShadowDao(appCtx, getAuthContext());
                // Device shadows are deleted by device id within the session organisation.
                mobShadowDao.deleteShadowsByDeviceAndOrg(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "idprofile":
                final IdProfileShadowDao shadow4Dao = new IdProfileShadowDao(appCtx, getAuthContext());
                // Unlike the mobnum and pwdletter types, "idprofile" is not narrowed by action
                // type. "secsignid_exportbbs" below makes the same call.
                shadow4Dao.deleteShadows(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "idprofile_mobnum":
                final IdProfileShadowDao shadow5Dao = new IdProfileShadowDao(appCtx, getAuthContext());
                // Only action type 20 shadows of the user are removed.
                shadow5Dao.deleteShadowsByActionType(Long.valueOf(id), getSessionOrgId(), ActionType.ACTION_TYPE_20, con);
                break;
            // Deletes only the action type 21 and type 1 shadows of the user.
            case "idprofile_pwdletter":
                final IdProfileShadowDao shadow6Dao = new IdProfileShadowDao(appCtx, getAuthContext());
                shadow6Dao.deleteShadowsByActionType(Long.valueOf(id), getSessionOrgId(), ActionType.ACTION_TYPE_21, con);
                shadow6Dao.deleteShadowsByActionType(Long.valueOf(id), getSessionOrgId(), ActionType.ACTION_TYPE_1, con);
                break;
            case "extdata":
                final ExtPersDatShadowDao shadow7Dao = new ExtPersDatShadowDao(appCtx, getAuthContext());
                // Ext data shadows are deleted through deleteExtPersData with the id and the
                // session organisation.
                shadow7Dao.deleteExtPersData(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "secsignidstatus":
            case "secsignid_autolocksecsignid":
            case "userstatus":
                final UserStatusShadowService shadowService = new UserStatusShadowService(appCtx, getAuthContext());
                // The three status types share one deletion by user id id.
                shadowService.deleteShadowsByUserAndOrg(Long.valueOf(id), getSessionOrgId(), con);
                break;
            case "secsignid_exportbbs":
                final IdProfileShadowDao shadow8Dao = new IdProfileShadowDao(appCtx, getAuthContext());
                shadow8Dao.deleteShadows(Long.valueOf(id), getSessionOrgId(), con);
                break;
            default:
                throw unknownParameterError();
        }
    }

    /**
     * Applies the pending user status shadows of one user id id in the session organisation. The
     * parameter holds that user id id, which is also used to find the secsignid and the last
     * status. With no shadows it fails with an internal error. For each shadow, the creator is
     * refused with 409, the right is checked as in loadUserStatusItems, the status is written
     * through applyUserStatus, and the user's shadows are deleted with an expected count of one.
     */
    private void getExtPersonData(Long userStatusId, AppContext appCtx, Connection conn)
            throws StatusException, SQLException, ErrorCodeException {
        // The general status right is required before any shadow is read; the per-shadow checks
        // below narrow it further.
        if (!AccessChecker.isAllowed(RestPermissions.userStatusMethods, appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update a user status.", 403);
        }
        SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
        UserIdService2 userIdService = new UserIdService2(appCtx, getAuthContext());
        UserStatusShadowService userStatusShadowService = new UserStatusShadowService(appCtx, getAuthContext());
        final List<UserStatusShadow> shadows = userStatusShadowService.findShadowsByUserAndOrg(userStatusId, getSessionOrgId(), conn);
        if (!shadows.isEmpty()) {
            final Long sessionUserId = getSessionUserId();
            final UserStatusService userStatusService = new UserStatusService(appCtx, getAuthContext());
            for (UserStatusShadow shadow : shadows) {
                // The creator of a shadow cannot confirm it; the 409 ends the request at the first
                // such shadow.
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm userstatus because it has to be done by another user for the 4 eyes principle", 409);
                }

                // check that current user is allowed to update the status
                if (shadow.getAffectedSecSignId() != null) {
                    // SecSignID status
                    if (!hasUserStatusPermission(shadow, appCtx, conn)) {
                        // A secsignid status change is checked with hasUserStatusPermission
                        // against the requested status type.
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update status of a secsign id.", 403);
                    }
                } else {
                    // UserStatus
                    try {
                        final UserId userId = userIdService.getUserId(shadow.getUserIdId(), conn);
                        checkUserId(userId);
                        // check if current user may update this
                        if (userId.getUserIdTypeId() == 4L) {
                            // The type-to-right mapping matches the listing: type 4 needs
                            // PINAccount, type 1 User, type 17 SecSignId, and other types need
                            // only userStatusMethods.
                            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", appCtx, conn)) {
                                throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update status of a PIN account.", 403);
                            }
                        } else if (userId.getUserIdTypeId() == 1L) {
                            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserStatus", appCtx, conn)) {
                                throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update status of a user.", 403);
                            }
                        } else if (userId.getUserIdTypeId() == 17L) {
                            if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", appCtx, conn)) {
                                throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update status of a SecSign ID user.", 403);
                            }
                        }
                    } catch (Exception e) {
                        // This catch also receives the 403 ErrorCodeExceptions thrown in the try,
                        // so they leave the method as the internal error built here.
                        throw createInternalError("Could not get userid to change user status", e);
                    }
                }
                final int newStatus = shadow.getUserStatusTypeId().intValue();
                // A missing description is passed on as the empty string.
                final String statusDescription = shadow.getStatusDescription() == null ? "" : shadow.getStatusDescription();
                // The secsignid and the last status are both looked up by the parameter, not by
                // the shadow's own user id id.
                final SecSignID secSignId = secSignIdBl.findByUserIdId(userStatusId, conn);
                final UserStatus oldUserStatus = userStatusService.getLastUserStatus(conn, userStatusId);
                // Both the shadow creator and the session user are passed on, and the status is
                // written before the shadow deletion.
                applyUserStatus(shadow.getUserIdId(), secSignId, oldUserStatus, newStatus, statusDescription, shadow.getShadowCreatedBy(), getSessionUserId(), true, appCtx, conn);
                // delete shadow
                final long count = userStatusShadowService.deleteShadowsByUserAndOrg(shadow.getUserIdId(), shadow.getShadowOrgId(), conn);
                // Deletion uses the shadow's own user id id and organisation. A count other than
                // one ends with 400 after the status has already been applied.
                if (count != 1) {
                    throw new ErrorCodeException("Could not delete confirmation item for 'UserStatus' with id '" + userStatusId + "'. Deleted " + count + " entries", 400);
                }
            }
        } else {
            throw createInternalError("Did not find an entry for userstatus with id '" + userStatusId + "' waiting for user confirmation", null);
        }
    }

    /**
     * Applies the pending person shadows of one person in the session organisation. Either
     * updateUserPersonData right is needed up front, and per shadow the right matching the user id
     * type: 1 for User, 17 for SecSignId. Each shadow is copied into a new Person, written over
     * the stored person, and the person's shadows are deleted with an expected count of one. An
     * empty shadow list does nothing.
     */
    private void confirmPerson(final Long personId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        // check if current user may update this
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con) &&
                !AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update person data.", 403);
        }
        final PersonShadowDao shadowDao = new PersonShadowDao(appCtx, getAuthContext());
        final List<PersonShadow> shadows = shadowDao.findByPersonAndOrg(personId, getSessionOrgId(), con);
        if (!shadows.isEmpty()) {
            final UserIdService2 userIdService2 = new UserIdService2(appCtx, getAuthContext());
            final PersonDao2 personDao = new PersonDao2(appCtx, getAuthContext());
            final Long sessionUserId = getSessionUserId();
            for (PersonShadow shadow : shadows) {
                // The creator of a shadow cannot confirm it; the request ends with 409.
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm person data change because it has to be done by another user for the 4 eyes principle", 409);
                }
                // The type-specific check needs the person's user id; types other than 1 and 17
                // get no extra check.
                final UserId userId = userIdService2.findUserIdByPersonId(shadow.getPersonId(), con);
                // check if current user may update this
                if (userId.getUserIdTypeId() == 1L) {
                    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con)) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update person data of user.", 403);
                    }
                } else if (userId.getUserIdTypeId() == 17L) {
                    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con)) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update person data of a SecSign ID user.", 403);
                    }
                }
                // checkUserId runs only after the type check.
                checkUserId(userId);
                // The search person carries only the id, so the update targets that one person.
                final Person searchPerson = new Person();
                searchPerson.setId(shadow.getPersonId());
                final Person newPerson = new Person();
                // copyAll moves the shadow's values into the new person before the null check
                // below.
                BusinessLogic.copyAll(shadow, newPerson);
                // Attributes that are null in the shadow are collected by name and handed to
                // setUpdateNullAttributes. The name strings are kept exactly as written, mixing
                // lower case and camel case.
                final List<String> missingAttributes = new ArrayList<>();
                if (newPerson.getTitle() == null) {
                    missingAttributes.add("title");
                }
                if (newPerson.getFirstName() == null) {
                    missingAttributes.add("firstname");
                }
                if (newPerson.getMiddleName() == null) {
                    missingAttributes.add("middlename");
                }
                if (newPerson.getLastName() == null) {
                    missingAttributes.add("lastname");
                }
                if (newPerson.getEmail() == null) {
                    missingAttributes.add("email");
                }
                if (newPerson.getGenderTypeId() == null) {
                    missingAttributes.add("genderTypeId");
                }
                if (newPerson.getBirthPlace() == null) {
                    missingAttributes.add("birthPlace");
                }
                if (newPerson.getBirthDate() == null) {
                    missingAttributes.add("birthDate");
                }
                if (newPerson.getBirthFamilyName() == null) {
                    missingAttributes.add("birthFamilyName");
                }
                if (newPerson.getNationality() == null) {
                    missingAttributes.add("nationality");
                }
                if (newPerson.getOrganizationName() == null) {
                    missingAttributes.add("organizationName");
                }
                if (newPerson.getOrganizationUnit() == null) {
                    missingAttributes.add("organizationUnit");
                }
                // When nothing is missing, no update-null list is set.
                if (!missingAttributes.isEmpty()) {
                    newPerson.setUpdateNullAttributes(missingAttributes.toArray(new String[]{}));
                }
                try {
                    // A BoException from the update becomes an internal error.
                    personDao.updatePerson(newPerson, searchPerson, con);
                } catch (BoException e) {
                    throw createInternalError("Cannot update idprofile data that was waiting for user confirmation", e);
                }
                // The shadows are deleted by the shadow's person id. A count other than one ends
                // with 400 after the person has already been updated.
                final long count = shadowDao.deleteByPersonAndOrg(shadow.getPersonId(), getSessionOrgId(), con);
                if (count != 1) {
                    throw new ErrorCodeException("Could not delete confirmation item for Person with id '" + personId + "'. Deleted " + count + " entries", 400);
                }
            }
        }
    }

    /**
     * Applies the pending contact shadows of one contact id in the session organisation, with the
     * same up-front rights, creator check and type checks as confirmPerson. Action type 3 deletes
     * the contact. Other types copy the shadow into a new Contact and update the stored one. Each
     * shadow is then deleted by contact id with an expected count of one.
     */
    private void confirmContact(final Long contactId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        // check if current user may update this
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con) &&
                !AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update contact data.", 403);
        }
        final ContactShadowBl shadowBl = new ContactShadowBl(appCtx, getAuthContext());
        final List<ContactShadow> shadows = shadowBl.findByContact(contactId, getSessionOrgId(), con);
        if (!shadows.isEmpty()) {
            final Long sessionUserId = getSessionUserId();
            UserIdService2 userIdService2 = new UserIdService2(appCtx, getAuthContext());
            ContactBl contactBl = new ContactBl(appCtx, getAuthContext());
            for (ContactShadow shadow : shadows) {
                // The creator of a shadow cannot confirm it; the request ends with 409.
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle", 409);
                }
                // The user id is found through the shadow's person id, so the type check concerns
                // the contact's owner.
                final UserId userId = userIdService2.findUserIdByPersonId(shadow.getPersonId(), con);
                // check if current user may update this
                if (userId.getUserIdTypeId() == 1L) {
                    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserPersonData", appCtx, con)) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update person data of user.", 403);
                    }
                } else if (userId.getUserIdTypeId() == 17L) {
                    if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", appCtx, con)) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update person data of a SecSign ID user.", 403);
                    }
                }
                checkUserId(userId);
                // Only the contact id is set on the search contact, so deletion or update targets
                // that contact.
                final Contact searchContact = new Contact();
                searchContact.setContactId(shadow.getContactId());
                if (ActionType.ACTION_TYPE_3.equals(shadow.getShadowActionType())) {
                    // need to delete a contact
                    contactBl.deleteContact(searchContact, con);
                } else {
                    final Contact newContact = new Contact();
                    BusinessLogic.copyAll(shadow, newContact);
                    // check for missing attributes
                    final List<String> missingAttributes = ContactBl.missingFields(newContact);
                    // The missing fields come from ContactBl.missingFields rather than an inline
                    // list, and are passed on only when there are any.
                    if (!missingAttributes.isEmpty()) {
                        newContact.setUpdateNullAttributes(missingAttributes.toArray(new String[]{}));
                    }
                    try {
                        // A BoException from the update becomes an internal error.
                        contactBl.updateContact(newContact, searchContact, con);
                    } catch (final BoException e) {
                        throw createInternalError("Cannot update idprofile data that was waiting for user confirmation", e);
                    }
                }
                // The search shadow sets only the contact id, so deleteShadow matches by contact
                // id. A count other than one ends with 400 after the contact change is already
                // done.
                final ContactShadow searchShadow = new ContactShadow();
                searchShadow.setContactId(shadow.getContactId());
                final long length = shadowBl.deleteShadow(searchShadow, con);
                if (length != 1) {
                    throw new ErrorCodeException("Could not delete confirmation item for 'Contact' with id '" + contactId + "'. Deleted " + length + " entries", 400);
                }
            }
        }
    }

    /**
     * Applies the pending external attribute shadows of one person in the session organisation.
     * The extAttributeMethods right is checked first, and per shadow the right of its type;
     * creators are refused with 409. Non-null content outside action type 3 is stored, and
     * anything else deletes the attribute.
     */
    private void confirmExtData(final Long personId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        // check if current user may update this
        if (!AccessChecker.isAllowed(RestPermissions.extAttributeMethods, appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update external person data.", 403);
        }
        final ExtPersDatShadowDao shadowDao = new ExtPersDatShadowDao(appCtx, getAuthContext());
        // All shadows of the person are handled by one confirmation, whatever their type.
        final List<ExtPersDatShadow> shadows = shadowDao.findByPersonId(personId, getSessionOrgId(), con);
        if (!shadows.isEmpty()) {
            final SecSignIdBL secSignIdBL = new SecSignIdBL(appCtx, getAuthContext());
            final ExtPersonDataDao personDataDao = new ExtPersonDataDao(appCtx, getAuthContext());
            // check for the 4 eyes principle and that current user is allowed to update user
            final Long sessionUserId = getSessionUserId();
            for (ExtPersDatShadow shadow : shadows) {
                // The creator of a shadow cannot confirm it; the request ends with 409 at the
                // first such shadow.
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm ext person data change because it has to be done by another user for the 4 eyes principle", 409);
                }
                // check if current user may update this
                final int personDataTypeId = shadow.getPersonDataTypeId().intValue();
                // hasExtDataPermission returns false for an unknown type id, so such a shadow ends
                // in 403.
                if (!hasExtDataPermission(personDataTypeId, appCtx, con)) {
                    // not allowed to update this ext attribute
                    throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update external person data.", 403);
                }
                // Null content and action type 3 both delete the attribute. Otherwise the value is
                // written twice: through storeExtField for the SecSignID's user id, when the
                // person has a SecSignID, and through updateExtPersonData for the person.
                if ((shadow.getContent() != null) && !shadow.getShadowActionType().equals(ActionType.ACTION_TYPE_3)) {
                    // store new attribute if the action is no deletion and new content is not null
                    final SecSignID secSignID = secSignIdBL.findByPersonId(shadow.getPersonId(), con);
                    // storeExtField is reached only when the person has a secsignid; the
                    // person-level update below runs in both cases.
                    if (secSignID != null) {
                        storeExtField(secSignID.getUserIdId(), personDataTypeId, new String[]{shadow.getContent()}, appCtx, con);
                    }
                    try {
                        // new ext data content
                        personDataDao.updateExtPersonData(shadow.getPersonId(), shadow.getPersonDataTypeId(), new String[]{shadow.getContent()}, getSessionOrgId(), con);
                    } catch (BoException e) {
                        throw createInternalError("Ext person data secsign id cannot be updated", e);
                    }
                } else {
                    // delete ext attribute
                    personDataDao.deleteExtPersonData(shadow.getPersonId(), shadow.getPersonDataTypeId(), getSessionOrgId(), con);
                }
            }
        }
    }

    /**
     * Applies the pending idprofile shadows of action types 2, 1, 20 and 21 for one user id id;
     * type 3 shadows are confirmed through "secsignid_exportbbs". Either the idprofile data right
     * or the mobile number right is enough. Type 20 writes only the mobile number and its verified
     * flag. Other types copy the whole shadow, clear the email verified flag when the address
     * changes, and list null attributes for the update. Types 21 and 1 then send a password letter
     * when BbsExportUrl2 is set.
     */
    private void confirmIdProfile(final Long userIdId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        // check if current user may update this
        if (!AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", appCtx, con) &&
                !AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update idprofile data.", 403);
        }
        final IdProfileShadowDao shadowDao = new IdProfileShadowDao(appCtx, getAuthContext());
        // The action type filter keeps type 3 shadows out of this path.
        List<IdProfileShadow> shadows = shadowDao.findShadowsByActionTypes(userIdId, getSessionOrgId(), CollectionUtils.newList(
                ActionType.ACTION_TYPE_2, ActionType.ACTION_TYPE_1, ActionType.ACTION_TYPE_20, ActionType.ACTION_TYPE_21
        ), con);
        if (!shadows.isEmpty()) {
            final Long sessionUserId = getSessionUserId();
            IdProfileDao idProfileDao = new IdProfileDao(appCtx, getAuthContext());
            for (IdProfileShadow idProfileShadow : shadows) {
                // The creator of a shadow cannot confirm it; the request ends with 409.
                if (idProfileShadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm idprofile change because it has to be done by another user for the 4 eyes principle", 409);
                }
                final IdProfile searchProfile = new IdProfile();
                // Only the user id id is set on the search profile.
                searchProfile.setUserIdId(idProfileShadow.getUserIdId());
                List<String> missingAttributes = new ArrayList<>();
                IdProfile newProfile = new IdProfile();
                // For type 20 the new profile gets only the mobile number and its verified flag,
                // so the update-null list holds at most "mobilphonenr".
                if (BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_20, idProfileShadow.getShadowActionType())) {
                    newProfile.setMobilPhoneNr(idProfileShadow.getMobilPhoneNr());
                    newProfile.setMobilPhoneNrVerifd(idProfileShadow.getMobilPhoneNrVerifd());
                    if (newProfile.getMobilPhoneNr() == null) {
                        missingAttributes.add("mobilphonenr");
                    }
                } else {
                    // check for email address change
                    final IdProfile oldProfile = idProfileDao.getIdProfileByUserId(idProfileShadow.getUserIdId(), con);
                    // The current profile is read before copyAll so that the stored email can be
                    // compared with the pending one.
                    String oldEmail = oldProfile.getEmailAddress();
                    final String newEmail = idProfileShadow.getEmailAddress();
                    BusinessLogic.copyAll(idProfileShadow, newProfile);
                    // equalsIgnoreCase ignores case. An old "Ab" with a new "aB" keeps the copied
                    // verified flag. A different new value, an empty or null new value, or a null
                    // old value sets the flag to false.
                    if (newEmail == null || newEmail.isEmpty() || !newEmail.equalsIgnoreCase(oldEmail)) {
                        newProfile.setEmailAddressVerifd(false);
                    }
                    // Each attribute that is null after the copy goes into the update-null list;
                    // the name strings are kept exactly as written.
                    if (newProfile.getTitle() == null) {
                        missingAttributes.add("title");
                    }
                    if (newProfile.getNobilityTitle() == null) {
                        missingAttributes.add("nobilitytitle");
                    }
                    if (newProfile.getFirstName() == null) {
                        missingAttributes.add("firstname");
                    }
                    if (newProfile.getMiddleName() == null) {
                        missingAttributes.add("middlename");
                    }
                    if (newProfile.getLastName() == null) {
                        missingAttributes.add("lastname");
                    }
                    if (newProfile.getBirthDate() == null) {
                        missingAttributes.add("birthdate");
                    }
                    if (newProfile.getBirthPlace() == null) {
                        missingAttributes.add("birthplace");
                    }
                    if (newProfile.getBirthCountry() == null) {
                        missingAttributes.add("birthcountry");
                    }
                    if (newProfile.getEmailAddress() == null) {
                        missingAttributes.add("emailaddress");
                    }
                    if (newProfile.getMobilPhoneNr() == null) {
                        missingAttributes.add("mobilphonenr");
                    }
                    if (newProfile.getLandlineNr() == null) {
                        missingAttributes.add("landlineNr");
                    }
                    if (newProfile.getSalutation() == null) {
                        missingAttributes.add("salutation");
                    }
                    if (newProfile.getMailSalutation() == null) {
                        missingAttributes.add("mailsalutation");
                    }
                    if (newProfile.getLanguage() == null) {
                        missingAttributes.add("language");
                    }
                    if (newProfile.getPosition() == null) {
                        missingAttributes.add("position");
                    }
                    if (newProfile.getDepartment() == null) {
                        missingAttributes.add("department");
                    }
                    if (newProfile.getCompanyName() == null) {
                        missingAttributes.add("companyName");
                    }
                    if (newProfile.getCo() == null) {
                        missingAttributes.add("co");
                    }
                    if (newProfile.getAttrAddition1() == null) {
                        missingAttributes.add("attraddition1");
                    }
                    if (newProfile.getAttrAddition2() == null) {
                        missingAttributes.add("attraddition2");
                    }
                    if (newProfile.getAddress1() == null) {
                        missingAttributes.add("address1");
                    }
                    if (newProfile.getAddress2() == null) {
                        missingAttributes.add("address2");
                    }
                    if (newProfile.getCity() == null) {
                        missingAttributes.add("city");
                    }
                    if (newProfile.getState() == null) {
                        missingAttributes.add("state");
                    }
                    if (newProfile.getZipCode() == null) {
                        missingAttributes.add("zipCode");
                    }
                    if (newProfile.getCountry() == null) {
                        missingAttributes.add("country");
                    }
                }
                if (!missingAttributes.isEmpty()) {
                    newProfile.setUpdateNullAttributes(missingAttributes.toArray(new String[]{}));
                }
                try {
                    // A BoException from the update becomes an internal error before any letter is
                    // sent.
                    idProfileDao.updateProfile(newProfile, searchProfile, con);
                } catch (BoException e) {
                    throw createInternalError("Cannot update idprofile data that was waiting for user confirmation", e);
                }
                final boolean sendPassword;
                // Types 21 and 1 both mean a password letter follows the profile update.
                if (BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_21, idProfileShadow.getShadowActionType()) ||
                        BooleanUtils.equalsNullSafe(ActionType.ACTION_TYPE_1, idProfileShadow.getShadowActionType()))
                    sendPassword = true;
                else
                    sendPassword = false;
                if (sendPassword) {
                    final SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
                    // The secsignid for the letter is looked up by the shadow's user id id.
                    final SecSignID secSignId = secSignIdBl.findByUserIdId(idProfileShadow.getUserIdId(), con);
                    final ServerOptions serverOptions = appCtx.getServerOptions();
                    // Without BbsExportUrl2 no letter is sent, and the shadow is still deleted
                    // below.
                    if (serverOptions.getBbsExportUrl2() != null) {
                        Logger.logVerbose("User password reset will be done by sending the password letter vis BBS2 '" + serverOptions.getBbsExportUrl2() + "'.");
                        try {
                            // The creator and the confirming user are both passed. A failure
                            // becomes an internal error after the profile has already been
                            // updated.
                            getIdServerClient().sendPasswordReset(secSignId, idProfileShadow.getShadowCreatedBy(), sessionUserId, false, false, con);
                        } catch (Exception e) {
                            throw createInternalError("Cannot confirm the password reset of secsignid '" + secSignId.getUserName() + "' because the password letter cannot be sent for '" + secSignId.getUserName() + "'", e);
                        }
                    }
                }
                // delete shadow entry
                final long length = shadowDao.deleteShadowsByActionType(idProfileShadow.getUserIdId(), getSessionOrgId(), idProfileShadow.getShadowActionType(), con);
                // deleteShadowsByActionType removes the shadows of this user and action type in the
                // organisation.
                // A count other than one fails with 400 after the profile update and any password
                // letter have already happened.
                if (length != 1) {
                    throw new ErrorCodeException("Could not delete confirmation item for 'Idprofile' with id '" + userIdId + "'. Deleted " + length + " entries", 400);
                }
            }
        }
    }

    /**
     * Applies the pending secsignid shadows of one secsignid id in the session organisation.
     * Rights are read once up front. For each shadow the creator is refused with 409; then the
     * migration flag selects migrateSecSignId, action types 22 and 23 the grace-period update, and
     * anything else a password reset. After each shadow, the shadows of its secsignid id are
     * deleted with an expected count of one.
     */
    private void confirmSecSignId(final Long secsignIdId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        boolean allowedMigrate = AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", appCtx, con);
        boolean allowPasswordReset =
                AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", appCtx, con) ||
                        AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", appCtx, con);
        boolean allowResetUserPassword = AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", appCtx, con);
        boolean allowUpdateDtlGracePeriod = AccessChecker.isAllowed("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", appCtx, con);
        final SecSignIDShadowDao shadowDao = new SecSignIDShadowDao(appCtx, getAuthContext());
        // An empty shadow list does nothing and returns without an error.
        final List<SecSignIDShadow> shadows = shadowDao.findBySecSignId(secsignIdId, getSessionOrgId(), con);
        if (!shadows.isEmpty()) {
            // check for the 4 eyes principle and that current user is allowed to update user
            final Long sessionUserId = getSessionUserId();
            final ServerOptions serverOptions = appCtx.getServerOptions();
            final SecSignIdBL secSignIdBl = new SecSignIdBL(appCtx, getAuthContext());
            for (SecSignIDShadow shadow : shadows) {
                // The creator of a shadow cannot confirm it; the request ends with 409.
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    throw new ErrorCodeException("Cannot confirm update of secsign id because it has to be done by another user for the 4 eyes principle", 409);
                }
                // migrate secsignid
                if (shadow.isMigration()) {
                    // A migration needs only migrateSecSignId; the password rights are not checked
                    // on this path.
                    if (!allowedMigrate) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to migrate secsign id.", 403);
                    }
                    // Migration uses the old and new user names and both user ids from the shadow.
                    migrateSecSignId(shadow.getUserName(), shadow.getNewUserName(), shadow.getShadowCreatedBy(), sessionUserId, appCtx, con);
                } else if (ActionType.ACTION_TYPE_22.equals(shadow.getShadowActionType()) ||
                        ActionType.ACTION_TYPE_23.equals(shadow.getShadowActionType())
                ) {
                    if (!allowUpdateDtlGracePeriod) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update the deletion grace period.",
                                403);
                    }
                    try {
                        // Types 22 and 23 take the same path: updateDeletionGracePeriod with the
                        // shadow's date and duration, keyed by the method's id parameter.
                        secSignIdBl.updateDeletionGracePeriod(secsignIdId,
                                shadow.getDltGracePeriodDate(),
                                shadow.getDltGracePeriodDura(),
                                con);
                    } catch (BoException | StatusException | SQLException e) {
                        // BoException, StatusException and SQLException are all reported as a 500
                        // ErrorCodeException.
                        throw new ErrorCodeException("Can't update the grace period of the SecSign ID: " + e.getMessage(),
                                500,
                                e);
                    }
                } else {
                    // Either password update right, or resetUserPassword, allows the reset.
                    if (!allowPasswordReset && !allowResetUserPassword) {
                        throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to reset/update user password data.", 403);
                    }
                    // With BbsExportUrl2 set, the reset is sent as a letter; otherwise the
                    // shadow's password and salt are stored directly.
                    if (serverOptions.getBbsExportUrl2() != null) {
                        Logger.logVerbose("User password reset will be done by sending the password letter vis BBS2 '" + serverOptions.getBbsExportUrl2() + "'.");
                        try {
                            final SecSignID secSignId = new SecSignID();
                            BusinessLogic.copyAll(shadow, secSignId);
                            // copyAll fills the secsignid from the shadow, and the id is then set
                            // from the shadow's secsignid id.
                            secSignId.setId(shadow.getSecSignIdId());
                            getIdServerClient().sendPasswordReset(secSignId, shadow.getShadowCreatedBy(), sessionUserId, false, false, con);
                        } catch (Exception e) {
                            // Any exception from building or sending the letter becomes an
                            // internal error.
                            throw createInternalError("Cannot confirm the password reset of secsignid '" + shadow.getUserName() + "' because the password letter cannot be sent for '" + shadow.getUserName() + "'", e);
                        }
                    } else {
                        Logger.logVerbose("User password reset will be stored in database directly.");
                        // Only the id and the user name are set for the direct password and salt
                        // update.
                        final SecSignID secSignId = new SecSignID();
                        secSignId.setId(shadow.getSecSignIdId());
                        secSignId.setUserName(shadow.getUserName());
                        try {
                            secSignIdBl.updatePasswordAndSalt(secSignId, shadow.getPassword(), shadow.getSalt(), con);
                        } catch (CodedAuthException | StatusException | SQLException e) {
                            throw createInternalError("Cannot reset password of secsignid '" + shadow.getUserName() + "'", e);
                        }
                    }
                }
                // delete shadow
                final long count = shadowDao.deleteBySecSignId(shadow.getSecSignIdId(), getSessionOrgId(), con);
                // A count other than one ends with 400 after the shadow's change has already been
                // applied.
                if (count != 1) {
                    throw new ErrorCodeException("Could not delete confirmation item for 'SecSignId' with id '" + secsignIdId + "'. Deleted " + count + " entries", 400);
                }
            }
        }
    }

    /**
     * Applies the pending device shadows of one device id in the session organisation. Action type
     * 3 removes the device. Type 2 writes only the blocked flag and deletes the shadow with an
     * expected count of one. Any other type ends with an internal error.
     */
    private void confirmDevices(final Long deviceId, final AppContext appCtx, final Connection con)
            throws StatusException, SQLException, ErrorCodeException {
        // check if current user may update this
        if (!AccessChecker.isAllowed(RestPermissions.mobileDeviceMethods, appCtx, con)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update mobile devices of a user.", 403);
        }
        final MobDeviceShadowDao shadowDao = new MobDeviceShadowDao(appCtx, getAuthContext());
        // An empty shadow list does nothing and returns without an error.
        final List<MobDeviceShadow> shadows = shadowDao.listShadowsByDeviceAndOrg(deviceId, getSessionOrgId(), con);
        if (!shadows.isEmpty()) {
            // check for the 4 eyes principle and that current user is allowed to update the device
            final Long sessionUserId = getSessionUserId();
            final MobileDeviceDao mobDeviceDao = new MobileDeviceDao(appCtx, getAuthContext());
            for (MobDeviceShadow shadow : shadows) {
                if (shadow.getShadowCreatedBy().equals(sessionUserId)) {
                    // The creator of a shadow cannot confirm it; the message names a deletion for
                    // type 3 and an update otherwise.
                    throw new ErrorCodeException("Cannot confirm " + (ActionType.ACTION_TYPE_3.equals(shadow.getShadowActionType()) ? "deletion" : "update") + " of mobile device change because it has to be done by another user for the 4 eyes principle", 409);
                }
                // check if current user may update this
                if (!hasMobileDevicePermission(shadow, appCtx, con)) {
                    // The same check as in the listing decides per shadow, so a device hidden from
                    // the list is refused here with 403.
                    throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to update or delete mobile devices of a user.", 403);
                }
                if (ActionType.ACTION_TYPE_3.equals(shadow.getShadowActionType())) {
                    mobDeviceDao.removeByDeviceId(shadow.getMobileDeviceId(), con);
                } else if (ActionType.ACTION_TYPE_2.equals(shadow.getShadowActionType())) {
                    final MobileDevice searchDevice = new MobileDevice();
                    searchDevice.setDeviceId(shadow.getMobileDeviceId());
                    final MobileDevice newDevice = new MobileDevice();
                    // Only the blocked flag is set on the new device, and the search device
                    // matches by device id.
                    newDevice.setBlocked(shadow.isBlocked());
                    try {
                        mobDeviceDao.updateDevice(newDevice, searchDevice, con);
                    } catch (BoException e) {
                        throw createInternalError("Cannot update mobile device waited for user confirmation", e);
                    }
                    // The search shadow matches by device id. A count other than one ends with 400
                    // after the device was updated.
                    final MobDeviceShadow searchShadow = new MobDeviceShadow();
                    searchShadow.setMobileDeviceId(shadow.getMobileDeviceId());
                    final long count = shadowDao.deleteShadow(searchShadow, con);
                    if (count != 1) {
                        throw new ErrorCodeException("Could not delete confirmation item for 'MobileDevice' with id '" + deviceId + "'. Deleted " + count + " entries", 400);
                    }
                } else {
                    // Action types other than 2 and 3 are refused as an internal error.
                    throw createInternalError("Unsupported action " + shadow.getShadowActionType() + " for mobile devices", null);
                }
            }
        }
    }

    /**
     * Only used internally
     */
    private boolean hasExtDataPermission(int personDataTypeId, final AppContext appCtx, final Connection con) {
        // Maps each of six external data type ids (14, 15, 11, 12, 16 and 17) to one right key.
        // Any other id logs a warning and denies without asking AccessChecker.
        String rightKey;
        switch (personDataTypeId) {
            case 14:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                break;
            case 15:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                break;
            case 11:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                break;
            case 12:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                break;
            case 16:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                break;
            case 17:
                rightKey = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                break;
            default:
                Logger.logWarning("Unknown external person data type id: " + personDataTypeId);
                return false;
        }
        return AccessChecker.isAllowed(rightKey, appCtx, con);
    }

    /**
     * Only used internally
     */
    private boolean hasMobileDevicePermission(final MobDeviceShadow shadow, final AppContext appCtx, final Connection con) {
        // Type 3 needs the delete right. Otherwise updateMobileDevices allows the change in either
        // direction. Without it, a shadow with blocked true needs unblockMobileDevices and one
        // with blocked false needs blockMobileDevices.
        if (shadow.getShadowActionType().equals(ActionType.ACTION_TYPE_3)) {
            return AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", appCtx, con);
        } else {
            if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", appCtx, con)) {
                return true;
            }
            if (shadow.isBlocked()) {
                return AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", appCtx, con);
            } else {
                return AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", appCtx, con);
            }
        }
    }

    /**
     * Only used internally
     */
    private boolean hasUserStatusPermission(UserStatusShadow shadow, final AppContext appCtx, final Connection con) {
        // Requested status 1 is allowed by updateUserStatus or unblockSecSignID, and status 2 by
        // updateUserStatus or blockSecSignID. Status 3 needs both updateUserStatus and
        // lockIrrevocably. Any other status is denied.
        boolean hasUpdateUserStatus = AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", appCtx, con);
        switch (shadow.getUserStatusTypeId().intValue()) {
            case 1:
                return hasUpdateUserStatus || AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", appCtx, con);
            case 2:
                return hasUpdateUserStatus || AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", appCtx, con);
            case 3:
                return hasUpdateUserStatus && AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", appCtx, con);
            default:
                return false;
        }
    }

    /**
     * Renders resultMap into the confirm-items pattern. Each item type fills a %<type>list%
     * placeholder, while "contact" and "dltgraceperiod" fill %edit<type>list% and
     * %delete<type>list% instead. Types without items get empty strings. When no list produced
     * output, the renderMap text for an empty map is appended. Placeholders are replaced only at
     * the end, so the appended text is covered too.
     */
    @Override
    public StringBuilder getTemplateBuilder() {
        final StringBuilder html = getPatternText("pattern/pattern_confirm_items_details.html");
        final Long sessionUserId = getSessionUserId();
        final Map<String, String> replacements = new HashMap<>();
        // The session user id is offered to the template as %sessionuserid%.
        replacements.put("%sessionuserid%", String.valueOf(sessionUserId));
        boolean hasOutput = false;
        for (String itemType : itemTypes) {
            // This is a raw Map cast; the values of resultMap are the maps built by executeGet or
            // null.
            Map itemMap = (Map) resultMap.get(itemType);
            // Null and empty maps are handled alike: the placeholder becomes an empty string and
            // the type does not count as output.
            if (CollectionUtils.isMapNullOrEmpty(itemMap)) {
                replacements.put("%" + itemType + "list%", "");
                // These two types also use edit and delete placeholders, which are blanked here as
                // well.
                if (itemType.equals("contact") ||
                        itemType.equals("dltgraceperiod")) {
                    replacements.put("%edit" + itemType + "list%", "");
                    replacements.put("%delete" + itemType + "list%", "");
                }
                continue;
            }
            // For example, "person" becomes "person_shadow" and "migration" becomes
            // "secsignid_migration_shadow".
            String rightAttribute = itemType + "_shadow";
            if (itemType.equals("migration") ||
                    itemType.equals("exportbbs") ||
                    itemType.equals("autolocksecsignid")) {
                rightAttribute = "secsignid_" + rightAttribute;
            }
            try {
                // For contacts, each non-empty sub-map renders with its own attribute,
                // "contact_edit_shadow" or "contact_delete_shadow", and sets hasOutput.
                if (itemType.equals("contact")) {
                    Map<String, Map<String, Object>> editMap = (Map<String, Map<String, Object>>) itemMap.get("editcontact");
                    if (editMap != null && !editMap.isEmpty()) {
                        final StringBuilder entryBuilder = renderMap(editMap, itemType + "_edit_shadow", true);
                        replacements.put("%edit" + itemType + "list%", entryBuilder.toString());
                        hasOutput = true;
                    } else {
                        replacements.put("%edit" + itemType + "list%", "");
                    }
                    editMap = (Map<String, Map<String, Object>>) itemMap.get("deletecontact");
                    if (editMap != null && !editMap.isEmpty()) {
                        final StringBuilder entryBuilder = renderMap(editMap, itemType + "_delete_shadow", true);
                        replacements.put("%delete" + itemType + "list%", entryBuilder.toString());
                        hasOutput = true;
                    } else {
                        replacements.put("%delete" + itemType + "list%", "");
                    }
                } else if (itemType.equals("dltgraceperiod")) {
                    // Grace-period sub-maps render the same way with "dltgraceperiod_edit_shadow"
                    // and "dltgraceperiod_delete_shadow".
                    Map<String, Map<String, Object>> editMap = (Map<String, Map<String, Object>>) itemMap.get("editdltgraceperiod");
                    if (editMap != null && !editMap.isEmpty()) {
                        final StringBuilder entryBuilder = renderMap(editMap, "dltgraceperiod_edit_shadow", true);
                        replacements.put("%editdltgraceperiodlist%", entryBuilder.toString());
                        hasOutput = true;
                    } else {
                        replacements.put("%editdltgraceperiodlist%", "");
                    }
                    editMap = (Map<String, Map<String, Object>>) itemMap.get("deletedltgraceperiod");
                    if (editMap != null && !editMap.isEmpty()) {
                        final StringBuilder entryBuilder = renderMap(editMap, "dltgraceperiod_delete_shadow", true);
                        replacements.put("%deletedltgraceperiodlist%", entryBuilder.toString());
                        hasOutput = true;
                    } else {
                        replacements.put("%deletedltgraceperiodlist%", "");
                    }
                } else {
                    // For the other types, any non-empty map counts as output.
                    final StringBuilder entryBuilder = renderMap(itemMap, rightAttribute, true);
                    replacements.put("%" + itemType + "list%", entryBuilder.toString());
                    hasOutput = true;
                }
            } catch (final Exception ex) {
                // A rendering failure is logged and affects only that type; the loop continues
                // with the next one.
                Logger.logException(ex, "Could not render '" + itemType + "' confirmation item list.");
            }
        }
        // hasOutput is false only when no list rendered, so the empty-list text is appended once
        // after the pattern.
        if (!hasOutput) {
            // print just nothing text
            html.append(renderMap(Collections.emptyMap(), null, false));
        }
        // replace things after creation
        StringUtils.replacePlaceholders(html, replacements, false);
        return html;
    }

    /**
     * A copy of the map with the prefix put before each key, such as "old-" for the values before
     * a change.
     */
    private static Map<String, Object> prefixKeys(String prefix, Map<String, Object> values) {
        // LinkedHashMap keeps the key order of the source, and a null source gives an empty
        // result. Values are shared with the source; only the keys change. For example, prefix
        // "old-" with {"a": 1} gives {"old-a": 1}.
        final Map<String, Object> result = new java.util.LinkedHashMap<>();
        if (values != null) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                result.put(prefix + entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
