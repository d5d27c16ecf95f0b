/*
 * Serves external user groups over GET, POST and PUT, and renders their dialogs. A request with a
 * path ID shows a group's details and seals, updates the group or its mappings, or deletes groups;
 * a request without one lists groups or creates a new one. Every operation first checks a named
 * permission through accessChecker and, where it loads a group, checks that the group belongs to
 * the session org. Side effects of creation and deletion go through the hooks list built in init:
 * a generic user group is always kept in step, and a PIN account with external app users is added
 * when the extuserattributes parameter is present. The data methods fill resultMap, and the dialog
 * builders read resultMap as the execute methods left it.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtUserGroup;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.SoftSignUserGrp;

/**
 * Resource represents an external user group.
 */
public class ExtUserGroupResource extends AbstractDataPage {

    /**
     * Extension points run by create, deleteExtUserGroup and buildCreateDialog for each entry of
     * hooks, in list order. onBeforeCreate runs before the group is built from the request.
     * onCreate runs after the insert and before the optional usergroupid mapping. onDelete runs
     * after the group's mappings are removed but before the group itself. decorateDialog is
     * chained, so each hook receives the previous hook's result.
     */
    private interface ExtUserGroupHook {
        void onBeforeCreate(AppContext appContext, Connection connection) throws ErrorCodeException;

        StringBuilder decorateDialog(StringBuilder baseTemplate);

        void onCreate(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) throws ErrorCodeException, StatusException, SQLException, BoException;

        void onDelete(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) throws StatusException;
    }

    /**
     * Has no effect at any hook point and hands the dialog template back unchanged.
     */
    private class NoOpHook implements ExtUserGroupHook {
        @Override
        public void onBeforeCreate(AppContext appContext, Connection connection) {
        }

        @Override
        public StringBuilder decorateDialog(StringBuilder baseTemplate) {
            return baseTemplate;
        }

        @Override
        public void onCreate(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) {
        }

        @Override
        public void onDelete(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) {
        }
    }

    /**
     * Keeps a generic user group bound to each external group; its owner field must be set before
     * any method runs, as init does.
     */
    private class GenericGroupHook implements ExtUserGroupHook {
        /**
         * Enclosing resource whose access checker, session org and auth context the hook uses; it
         * stays null until init assigns it.
         */
        ExtUserGroupResource owner;

        @Override
        public void onBeforeCreate(AppContext appContext, Connection connection)
                throws ErrorCodeException {
            // Requires the generic-group permission on top of the external group permission
            // checked in create, and fails with 403 without it.
            if (!owner.accessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup",
                    (ProviderSupplier) appContext, connection)) {
                throw new ErrorCodeException(
                        "User '" + owner.accessChecker.getUserName()
                        + "' is not allowed to create a generic user group.", 403);
            }
        }

        @Override
        public StringBuilder decorateDialog(StringBuilder builder) {
            return builder;
        }

        @Override
        public void onCreate(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                              Connection connection)
                throws StatusException, BoException, SQLException {
            GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(appContext, thread);
            // Reference type 2 together with the external group ID binds the generic group to this
            // external group; getSealsAndLinks finds it again with the same pair, so both places
            // must use the same values.
            genericUserGroupBo.getOrCreate(Long.valueOf(2L), group.getId(), group.getName(), owner.getSessionOrgId(), connection);
        }

        @Override
        public void onDelete(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) throws StatusException {
            // Removes the generic group bound to this external group ID in the session org, using
            // the resource's auth context rather than the thread argument.
            new GenericUserGroupBo(appContext, owner.getAuthContext()).
                    deleteExternalBound(group.getId(), owner.getSessionOrgId(), connection);
        }
    }

    /**
     * Creates a PIN account standing in for the external group, adds its user to the group's
     * mapped user groups and attaches one external app user per attribute; init adds this hook
     * only when extuserattributes is present.
     */
    private class PinAccountHook implements ExtUserGroupHook {
        ExtUserGroupResource owner;

        @Override
        public void onBeforeCreate(AppContext appContext, Connection connection)
                throws ErrorCodeException {

            // check different permissions
            if (!owner.accessChecker.isAllowed("welroren.secsignid.rest.v1.PINAccount.createPINAccount", (ProviderSupplier) appContext, connection)) {
                // Both permissions are required; the PIN account check runs first, so a caller
                // lacking both gets this message.
                throw new ErrorCodeException(
                        "User '" + owner.accessChecker.getUserName() + "' is not allowed to create pin account.",
                        403);
            }else if (!owner.accessChecker.isAllowed("welroren.secsignid.rest.v1.User.updateUserRole", (ProviderSupplier) appContext, connection)) {
                // The new PIN user is added to mapped user groups in onCreate, which is why the
                // permission to update user roles is also needed.
                throw new ErrorCodeException(
                        "User '" + owner.accessChecker.getUserName()    + "' is not allowed to update members of user groups.",
                        403);
            }
        }

        @Override
        public StringBuilder decorateDialog(StringBuilder builder) {
            // Discards the incoming builder and returns the PIN-specific template instead. Because
            // this hook comes after GenericGroupHook, which returns its input unchanged, the
            // create dialog becomes this template whenever extuserattributes is given.
            return owner.loadTemplate("pattern/pattern_extusergroup_dialog_create_update_pinaccount.html");
        }

        @Override
        public void onCreate(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection)
                throws ErrorCodeException, StatusException, SQLException, BoException {
            // init data and DAOs
            final UserRoleDao2 userRoleDao = new UserRoleDao2(appContext, owner.getAuthContext());
            // The account is created before the mappings are read, so that its user ID can be
            // added to each mapped user group.
            final Pin pin = createPinAccount(group, appContext, connection);
            final Long sessionOrgId = owner.getSessionOrgId();

            // Reads the mappings that exist at this point; create adds the usergroupid mapping
            // only after all onCreate calls, so that mapping is not among these IDs.
            final List<Long> userGroupIds = new GroupAssignmentService(appContext, owner.getAuthContext())
                    .findMappedGroupIds(group.getId(), connection);

            // assign the new pin user to all user groups mapped to the external group
            if (CollectionUtils.isNotEmpty((Collection) userGroupIds)) {
                for (Long userGroupId : userGroupIds) {
                    // A nonzero status from any addition ends the loop with a StatusException, and
                    // the remaining group IDs are not processed.
                    ExtUserGroupResource.checkResult(userRoleDao.addUserGroupToUser(pin.getUserIdId(), userGroupId, sessionOrgId, connection));
                }
            }
            // create external app user and attach it to new pin account
            createPinAppUsers(pin,group, StringUtils.split(owner.getParameter("extuserattributes"), ','), appContext, connection);
        }

        /**
         * Creates the account as the session user in the session org. A BoException or
         * SQLException from the manager is wrapped in a StatusException, while a nonzero response
         * status throws a StatusException from checkResult directly, since that catch does not
         * cover it.
         */
        private Pin createPinAccount(ExtUserGroup group, AppContext appContext,
                Connection connection)
                throws ErrorCodeException, StatusException {
            final CreateAccountRequest request = buildPinAccountData(group, appContext, connection);
            final PinAccountManager pinAccountManager;
            final PinResponse pinResponse;
            // The acting admin is identified only by the session user ID.
            UserId admin = new UserId();
            admin.setId(owner.getSessionUserId());
            final Long sessionOrgId = owner.getSessionOrgId();
            pinAccountManager = new PinAccountManager(appContext, owner.getAuthContext());
            try {
                pinResponse = pinAccountManager.createPinAccount(connection, admin, sessionOrgId, request);
                ExtUserGroupResource.checkResult(pinResponse);
            } catch (BoException | SQLException e) {
                throw new StatusException("Error while creating new pin account", e);
            }

            return pinResponse.getPin();
        }

        /**
         * Build fake Pin code request for ext user group. This means that account name gets extGroup
         * name and pin code is generated with 28 length characters.
         */
        private CreateAccountRequest buildPinAccountData(ExtUserGroup extUserGroup,
                AppContext appContext, Connection connection) {
            final String accountName = extUserGroup.getGroupName();
            final String pin = AccountService.generatePin(28);
            final CreateAccountRequest request = new CreateAccountRequest();
            request.setAccount(accountName);
            request.setPin(pin);
            // The org short name is resolved from the session org ID on the same connection.
            request.setOrgShortName(
                    appContext.getOrgShortName(owner.getSessionOrgId(), connection));
            return request;
        }

        /**
         * Creates one external app user per given attribute for the new pin account and persists
         * them.
         *
         * @param pin pin object
         * @param group ext user group
         * @param extAttributes external user attributes
         * @throws StatusException if no attributes are given
         * @throws SQLException on database errors
         */
        private void createPinAppUsers(Pin pin, ExtUserGroup group, String[] extAttributes,
                        AppContext appContext, Connection connection)
                        throws StatusException, SQLException, BoException {

                final List<ExtAppUser> extAppUserList = new ArrayList<>();
                if (extAttributes.length == 0) {
                        throw new StatusException(
                                        "Mandatory field extUserAttributes must not be empty");
                }
                // Example: attributes {"mail","uid"} on an LDAP group yield two app users for the
                // PIN's user ID, each with the group's provider ID as its LDAP directory ID and
                // one of the two attributes.
                for (String attribute : extAttributes) {
                        final ExtAppUser extAppUser = new ExtAppUser();

                        extAppUser.setUserIdId(pin.getUserIdId());

                        // The LDAP and OIDC checks are independent; a group reporting both would
                        // get both provider fields set to the same provider ID.
                        if (group.isLdap()) {
                                extAppUser.setExtLdapDirId(group.getProviderId());
                        }

                        if (group.isOidc()) {
                                extAppUser.setOidcIdentityProvId(group.getProviderId());
                        }

                        extAppUser.setExtUserAttribute(attribute);

                        extAppUserList.add(extAppUser);
                }

                final ExtAppUserDao extAppUserDao = new ExtAppUserDao(appContext, owner.getAuthContext());

                extAppUserDao.insertAll(new ArrayList<>(extAppUserList), connection);
        }

        @Override
        public void onDelete(ExtUserGroup group, AppContext appContext, SecAppServerThread thread,
                Connection connection) {
        }
    }

    /**
     * Hooks run in list order for creation, deletion and the create dialog. init sets the list
     * with GenericGroupHook first and appends PinAccountHook when extuserattributes is present.
     */
    private List<ExtUserGroupHook> hooks;

    /**
     * Each external user group gets its generic user group; one given external user attributes
     * is also a PIN account.
     */
    @Override
    protected void init(ServerConnection servletRequest, HttpRequest3 httpReqCont, RequestPath httpResponse, Long appId,
            AbstractServerSession status) {
        super.init(servletRequest, httpReqCont, httpResponse, appId, status);
        GenericGroupHook genericGroup = new GenericGroupHook();
        // owner must be set before the hook is used, since its methods reach the resource only
        // through this field.
        genericGroup.owner = this;
        // List.of returns an immutable list, so it is copied into an ArrayList to allow the
        // optional PIN hook to be appended.
        hooks = new ArrayList<>(List.of(genericGroup));
        if (getParameter("extuserattributes") != null) {
            PinAccountHook pinAccount = new PinAccountHook();
            pinAccount.owner = this;
            hooks.add(pinAccount);
        }
    }

    /** Throws if the response reports a failure (a status code other than 0). */
    private static void checkResult(welroren.secpki.api.SecPKIResponse response) throws StatusException {
        if (response.getStatusCode() != 0) {
            throw new StatusException(response.getStatusMsg());
        }
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        // With redirect enabled, path parameter 0 is the group ID; the details and the seal data
        // are merged into one resultMap, which buildDetailsDialog later splits again.
        if (isRedirectEnabled()) {
            final Long id = getParamLong(0);
            resultMap = getDetails(id, appContext, connection);
            resultMap.putAll(getSealsAndLinks(id, appContext, connection));
        } else {
            resultMap = getList(appContext, connection);
        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        // With a path ID the POST updates that group or its mappings; without one it creates a
        // group and returns the group's map.
        if (isRedirectEnabled()) {
            updateMappings(getParamLong(0), appContext, connection);
        } else {
            resultMap = create(appContext, connection);
        }
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        // Path parameter 0 holds the IDs to delete. Each deletion checks permission and org on its
        // own, so one failure stops the loop while the earlier groups have already passed their
        // own finishTransaction call.
        if (isRedirectEnabled()) {
            // delete collection of ext user group ids
            final Long[] groupIds = getParamLongArray(0);
            if (groupIds != null) {
                // delete collection of ext user groups via id
                for (Long groupId : groupIds) {
                    deleteExtUserGroup(groupId, appContext, connection);
                }
            }
            // Runs even when no IDs were given; it follows the per-group calls that passed true
            // and is followed by clearing the cache.
            appContext.getOrgSession(getSessionOrgId()).finishTransaction(connection, false);
            clearCache();

        } else {
            throw wrongParameterCountError();
        }
    }

    /**
     * With update=groups, replaces the group's user group mappings; with any other update value,
     * updates the group's own fields from the request. Both paths end with
     * finishTransaction(true).
     */
    private void updateMappings(Long groupId, AppContext appContext, Connection connection)
            throws ErrorCodeException, StatusException, SQLException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' is not allowed to update ext group mapping.",
                    403);
        }
        final String param = getParameter("update");

        // Example: update=groups with groups ["admins","missing"] deletes every existing mapping,
        // maps the user group named admins in the session org and skips missing when no group of
        // that name is found. groupid values are read only when groups is empty.
        if ("groups".equals(param)) {
            final ExtUserGroup foundGroup = new ExtUserGroupService(appContext, getAuthContext())
                    .getGroupById(groupId, connection);
            if (!foundGroup.getOrgId().equals(getSessionOrgId())) {
                throw new ErrorCodeException(
                        "User '" + accessChecker.getUserName() + "' "
                                + "is not allowed to update ext group mapping of another org.",
                        403);
            }
            final GroupAssignmentService groupAssignmentService =
                    new GroupAssignmentService(appContext, getAuthContext());
            // Old mappings are deleted before new ones are added, so a request with neither groups
            // nor groupid leaves the group with no mappings.
            groupAssignmentService.deleteMappings(groupId, connection);

            final List<String> groups = getStringList("groups");
            final List<Long> groupIds = getLongList("groupid");
            if (CollectionUtils.isNotEmpty((Collection) groups)) {
                final Long sessionOrgId = getSessionOrgId();
                final var userGroupDao = new UserGroupDao2(appContext, getAuthContext());
                for (String g : groups) {
                    final UserGroup foundUserGroup =
                            userGroupDao.findByName(g, sessionOrgId, connection);
                    if (foundUserGroup != null) {
                        groupAssignmentService.addMapping(foundUserGroup.getId(), groupId, connection);
                    }
                }
            } else if (CollectionUtils.isNotEmpty((Collection) groupIds)) {
                for (Long g : groupIds) {
                    // IDs from groupid are mapped as given, with no lookup by name.
                    groupAssignmentService.addMapping(g, groupId, connection);
                }
            }

            clearCache();
        } else {
            // buildGroupFromRequest requires extusergroupname and extusergroupprovid, so this path
            // fails with 400 without them; the current state carries only the ID and the session
            // org.
            final ExtUserGroup incomingState = buildGroupFromRequest();
            final ExtUserGroup currentState = new ExtUserGroup();
            currentState.setId(groupId);
            currentState.setOrgId(getSessionOrgId());
            final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());
            try {
                // A BoException becomes a 500 whose message includes the cause's message.
                extUserGroupService.updateGroup(incomingState, currentState, connection);
            } catch (BoException e) {
                throw new ErrorCodeException("External user group could not be updated: " + e.getMessage(),
                    500, e);
            }
        }
        appContext.getOrgSession(getSessionOrgId()).finishTransaction(connection, true);
    }

    private void deleteExtUserGroup(@NotNull Long groupId, AppContext appContext, Connection connection)
            throws StatusException, SQLException, ErrorCodeException {
        // A null ID fails with a NullPointerException before any permission check.
        Objects.requireNonNull(groupId, "Cannot delete ExternalUserGroup. Given ID must not be null.");

        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' "
                            + "is not allowed to delete ExternalUserGroups.", 403);
        }

        final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());
        final ExtUserGroup foundGroup = extUserGroupService.getGroupById(groupId, connection);

        if (!foundGroup.getOrgId().equals(getSessionOrgId())) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' "
                            + "is not allowed to delete ExternalUserGroups of another org.",
                    403);
        }

        Logger.logInfo("Deleting ExternalUserGroup with ID '" + groupId + "'.");

        final GroupAssignmentService assignmentService = new GroupAssignmentService(appContext, getAuthContext());
        // Mappings are removed first, then each hook's onDelete gets the loaded group, and
        // removeGroup runs last.
        assignmentService.deleteMappings(groupId, connection);

        for (ExtUserGroupHook hook : hooks) {
            hook.onDelete(foundGroup, appContext, getAuthContext(), connection);
        }

        extUserGroupService.removeGroup(foundGroup, connection);

        // Each deletion finishes the transaction itself with true, before executePut makes its
        // final call.
        appContext.getOrgSession(getSessionOrgId()).finishTransaction(connection, true);
    }

    private Map<String, Object> getDetails(Long groupId, AppContext appContext, Connection connection)
            throws ErrorCodeException, SQLException, StatusException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName()
                            + "' is not allowed to get details of a external user group.",
                    403);
        }

        final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());

        final ExtUserGroup extUserGroup = extUserGroupService.getGroup(groupId, true, connection);

        if (!extUserGroup.getOrgId().equals(getSessionOrgId())) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' is not allowed to "
                            + "get details of a external user group of another org.",
                    403);
        }

        final Map<String, Object> extUserGroupDetails;
        extUserGroupDetails = extUserGroupToMap(extUserGroup, extUserGroupService, connection);

        final GroupAssignmentService assignmentService = new GroupAssignmentService(appContext, getAuthContext());
        final List<UserGroup> userGroups =
                assignmentService.findMappedGroups(groupId, getSessionOrgId(), connection);

        // Mapped user groups are keyed by name, so of two groups with the same name only the last
        // is kept; with none, the key is still present with a null value.
        if (!userGroups.isEmpty()) {
            final Map<String, Map<String, Object>> ugDetails = new HashMap<>();
            for (UserGroup u : userGroups) {
                final Map<String, Object> details = userGroupToMap(u, connection);
                ugDetails.put(u.getName(), details);
            }

            extUserGroupDetails.put("mappedlocalusergroups", ugDetails);
        } else {
            extUserGroupDetails.put("mappedlocalusergroups", null);
        }

        return extUserGroupDetails;
    }

    /**
     * Collects the seals usable in the org and the seals linked to the generic user group that
     * belongs to the external user group.
     *
     * @param extGroupId external user group ID
     * @param appContext session 
     * @param connection session
     * @return usable seals, linked seals and the generic user group ID, or an empty map
     * @throws StatusException -
     */
    @NotNull
    private Map<String, Object> getSealsAndLinks(@NotNull Long extGroupId,
                    AppContext appContext, Connection connection)
                    throws StatusException {
        Objects.requireNonNull(extGroupId, "Given group ID must not be null.");

        final GenericUserGroupBo genericUserGroupBo = new GenericUserGroupBo(appContext, null);
        // Finds the generic user group that GenericGroupHook.onCreate created, through the same
        // reference type 2 and external group ID.
        final Long usergroupId =
                genericUserGroupBo.findByReference(Long.valueOf(2L), extGroupId, this.getSessionOrgId(), connection).getId();
        final SoftSignUnitManager softSignUnitManager =
                        new SoftSignUnitManager(appContext, null);
        final SoftSignUserGrpDao softSignUserGrpDao = new SoftSignUserGrpDao(appContext, null);
        final List<SoftSignUnit> usableSeals =
                        softSignUnitManager.findSeals(this.getSessionOrgId(), false, connection);
        final List<SoftSignUserGrp> usedSealsList =
                        softSignUserGrpDao.findByGroupId(usergroupId, connection);
        // With no usable and no linked seals the result is empty, so executeGet adds no seal keys
        // and buildDetailsDialog clears the linked seal tag.
        if (usableSeals.isEmpty() && usedSealsList.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<Long, Map<String, Object>> usableSealsById = mapSeals(usableSeals, appContext);

        // Only the outer map is copied. The inner seal maps are shared with usableSealsById, so
        // markers set below also show up in later copies taken from usableSealsById, for example
        // when two links point to the same seal.
        final Map<Long, Map<String, Object>> usableSealsForRendering = new HashMap<>(usableSealsById);
        final Map<Long, Map<String, Object>> usedSeals = new HashMap<>();

        for (final SoftSignUserGrp softSignUserGrp : usedSealsList) {
            // Each link's seal is looked up among the usable seals, so every linked seal unit must
            // be one of them; the copy gets the unit ID and the link's main flag and is keyed by
            // link ID.
            final Map<String, Object> sealDetails =
                    new HashMap<>(usableSealsById.get(softSignUserGrp.getSoftSignUnitId()));
            sealDetails.put("softSignUnitID", softSignUserGrp.getSoftSignUnitId());
            sealDetails.put("main",softSignUserGrp.getMain());
            usedSeals.put(softSignUserGrp.getId(), sealDetails);

            // Marks the rendered seal as linked, with the link's ID and main flag, which keeps it
            // from being filtered out below.
            usableSealsForRendering.get(softSignUserGrp.getSoftSignUnitId()).put("linked", Boolean.TRUE);
            usableSealsForRendering.get(softSignUserGrp.getSoftSignUnitId()).put("linkID",
                          softSignUserGrp.getId());
                        usableSealsForRendering.get(softSignUserGrp.getSoftSignUnitId()).put("main",
                                        softSignUserGrp.getMain());
        }

        // Filter out inactive seals that are not linked
        usableSealsForRendering.entrySet().removeIf(entry -> {
            Map<String, Object> details = entry.getValue();
            // Example: an inactive unlinked seal is removed, while an inactive linked seal and
            // every active seal stay; mapSeals always stores active, so the containsKey test holds
            // for each entry.
            return details.containsKey("active") &&
                   Boolean.FALSE.equals(details.get("active")) &&
                   !details.containsKey("linked");
        });

        final Map<String, Object> softSignMap = new HashMap<>();
        softSignMap.put("seals", usableSealsForRendering);
        softSignMap.put("links", usedSeals);
        // buildDetailsDialog reads these three keys and removes them again from resultMap.
        softSignMap.put("usergroupID", usergroupId);

        return softSignMap;
    }

    /**
     * Transforms a seal list into a map keyed by seal ID.
     *
     * @param list seal list
     * @param appContext session
     * @return seal details by seal ID
     */
    private Map<Long, Map<String, Object>> mapSeals(final List<SoftSignUnit> list,
                    final AppContext appContext) {
        final Map<Long, Map<String, Object>> listMap = new HashMap<>();
        for (SoftSignUnit val : list) {
            final Map<String, Object> map = new HashMap<>();

            try {
                // A subject that cannot be parsed is logged and shown as Unknown, so the rest of
                // the list is still built.
                map.put("subject", SecPkiSessionRegistry.getInstance().getCertSubjectParser().parse(val));
            } catch (ErrorCodeException e) {
                Logger.logError("Could not parse certificate for seal with ID " + val.getId());
                map.put("subject", "Unknown");
            }

            map.put("description", val.getDescription());
            map.put("validnotbefore", val.getValidNotBefore());
            map.put("validnotafter", val.getValidNotAfter());
            map.put("active", val.isActive());
            // Keyed by seal ID; the map's iteration order does not follow the input list.
            listMap.put(val.getId(), map);
        }
        return listMap;
    }

    private List<Map<String, Object>> toSoftSignList(@NotNull Map<Long, Map<String, Object>> map) {
        Objects.requireNonNull(map, "Given map must not be null.");

        final List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> values : map.entrySet()) {
            final Long id = values.getKey();
            final Map<String, Object> valueMap = values.getValue();

            Map<String, Object> newMap = new HashMap<>(valueMap);
            // The added value is the outer map key, which for the links map is the link ID, not
            // the seal unit ID; entries follow HashMap order, so the rendered rows have no set
            // order.
            newMap.put("softSignUserGrpID",
                            id);
            list.add(newMap);
        }

        return list;
    }

    /**
     * Renders the table of seals linked to the external user group, including the table head.
     *
     * @param list linked seals
     * @return rendered list
     */
    private StringBuilder renderSealList(@NotNull final List<Map<String, Object>> list) {
        Objects.requireNonNull(list, "Given list must not be null.");

        final StringBuilder renderResult =
                new StringBuilder(loadTemplate("pattern/pattern_listview_start.html"));

        // replace head
        renderResult.append(loadTemplate("pattern/pattern_usergroup_details_seals_listhead.html"));

        // load listitem
        final StringBuilder listItem =
                loadTemplate("pattern/pattern_usergroup_details_seals_listitem.html");
        for (Map<String, Object> valueMap : list) {
            final Map<String, String> rowReplacements = new HashMap<>();

            rowReplacements.put("%subject%", (String) valueMap.get("subject"));
            rowReplacements.put("%description%", (String) valueMap.get("description"));
            rowReplacements.put("%validfrom%", valueMap.get("validnotbefore").toString());
            rowReplacements.put("%validto%", valueMap.get("validnotafter").toString());
            
            // %checked% becomes checked only when main is Boolean TRUE; null or false gives an
            // empty string.
            rowReplacements.put("%checked%", Boolean.TRUE.equals(valueMap.get("main")) ? "checked" : "");

            // The details link uses the seal unit ID that getSealsAndLinks copied into each link
            // entry.
            final String detailsLink =
                            "/rest/v1/SoftKey/" + valueMap.get("softSignUnitID");
            rowReplacements.put("%details_url%", detailsLink);

            // Each row starts from a fresh copy of the item template, so the template keeps its
            // placeholders for the next row.
            final StringBuilder row = new StringBuilder(listItem);
            StringUtils.replacePlaceholders(row, rowReplacements);
            renderResult.append(row);
        }

        renderResult.append(loadTemplate("pattern/pattern_listview_end.html"));
        return renderResult;
    }

    private Map<String, Object> create(AppContext appContext, Connection connection)
            throws ErrorCodeException {
        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' is not "
                            + "allowed to create an external user group.", 403);

        }

        // Hook permission checks run before anything is built or written, so a missing PIN account
        // or generic group permission fails with 403 before any change.
        for (ExtUserGroupHook hook : hooks) {
            hook.onBeforeCreate(appContext, connection);
        }

        // Built outside the try, so its 400 errors reach the caller unchanged.
        final ExtUserGroup groupFromRequest = buildGroupFromRequest();
        final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());

        try {
            extUserGroupService.insertGroup(groupFromRequest, connection);
            Logger.logVerbose("New external user group " + groupFromRequest.getName() + " was created explicitly");

            // Hooks read the ID from the same object that was passed to insertGroup; list order
            // makes the generic group come before the PIN account.
            for (ExtUserGroupHook hook : hooks) {
                hook.onCreate(groupFromRequest, appContext, getAuthContext(), connection);
            }

            // An optional usergroupid parameter maps one user group to the new external group
            // after all hooks have run.
            final Long mappedUserGroupId = getLongValue("usergroupid");
            if (mappedUserGroupId != null) {
                final GroupAssignmentService groupAssignmentService =
                        new GroupAssignmentService(appContext, getAuthContext());
                groupAssignmentService.addMapping(mappedUserGroupId, groupFromRequest.getId(), connection);
            }


            appContext.getOrgSession(getSessionOrgId()).finishTransaction(connection, true);

            return extUserGroupToMap(groupFromRequest, extUserGroupService, connection);

        } catch (Exception exception) {
            // Any exception inside the block, including a 403 ErrorCodeException from a hook, is
            // reported as 500 with the original message appended.
            throw new ErrorCodeException(
                    "External user group could not be created: " + exception.getMessage(),
                    500, exception);
        }
    }

    /**
     * Builds an external user group from the request parameters.
     *
     * @return - external user group
     */
    private ExtUserGroup buildGroupFromRequest() throws ErrorCodeException {

        // Example: extusergrouptypeid that is absent or blank gives a null type, "3" gives 3, and
        // "x" fails with 400.
        Long groupTypeId = null;
        try {
            String groupTypeIdString = getParameter("extusergrouptypeid");

            if (!StringUtils.isBlank(groupTypeIdString)) {
                groupTypeId = Long.valueOf(groupTypeIdString);
            }
        } catch (Exception exception) {
            throw new ErrorCodeException("Cannot parse extusergrouptypeid value: " + exception.getMessage(),
                400, exception);
        }

        final String name = getParameter("extusergroupname");
        if (StringUtils.isBlank(name)) {
            throw new ErrorCodeException("No group name for external user group given", 400);
        }

        final String providerId = getParameter("extusergroupprovid");
        if (StringUtils.isBlank(providerId)) {
            throw new ErrorCodeException(
                    "No group provider (e.g. LDAP or AD) for external user group given",
                    400);
        }

        ExtUserGroup extUserGroup = new ExtUserGroup();
        // The org always comes from the session, never from the request.
        extUserGroup.setOrgId(getSessionOrgId());
        extUserGroup.setTypeId(groupTypeId);
        extUserGroup.setProviderId(Long.valueOf(providerId));
        extUserGroup.setName(name);

        return extUserGroup;
    }

    private Map<String, Object> getList(AppContext appContext, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {

        if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException(
                    "User '" + accessChecker.getUserName() + "' "
                            + "is not allowed to get a list"
                            + " of external user groups.", 403);
        }

        final Map<String, Object> groupListResult = new HashMap<>();
        final ExtUserGroupService extUserGroupService = new ExtUserGroupService(appContext, getAuthContext());

        final List<ExtUserGroup> extUserGroups;
        // Listing by provider needs both extusergroupprovid and extusergrouptypeid; type 1 selects
        // the LDAP lookup and any other type the OIDC lookup. Otherwise all groups of the session
        // org are read.
        if (getParameter("extusergroupprovid") != null && getParameter("extusergrouptypeid") != null) {
            final Long providerId = Long.valueOf(getParameter("extusergroupprovid"));
            final Long groupType = Long.valueOf(getParameter("extusergrouptypeid"));
            if (groupType.equals(1L)) {
                extUserGroups = extUserGroupService.getLdapGroups(providerId, connection);
            } else {
                extUserGroups = extUserGroupService.getOidcGroups(providerId, connection);
            }
        } else {
            extUserGroups = extUserGroupService.getGroups(getSessionOrgId(), connection);
        }

        // A null list from the service yields an empty result map.
        if (extUserGroups != null) {
            for (ExtUserGroup extUserGroup : extUserGroups) {
                // Groups of other orgs are skipped whichever lookup supplied them, since the
                // provider lookups are given no org ID.
                if (!getSessionOrgId().equals(extUserGroup.getOrgId())) {
                    continue;
                }
                final Map<String, Object> mapped = extUserGroupToMap(extUserGroup, extUserGroupService, connection);

                final GroupAssignmentService assignmentService = new GroupAssignmentService(appContext, getAuthContext());
                final List<UserGroup> userGroups = assignmentService.findMappedGroups(extUserGroup.getId(), getSessionOrgId(),
                    connection);

                // Same shape as in getDetails: mapped user groups keyed by name, or null when
                // there are none.
                if (!userGroups.isEmpty()) {
                    final Map<String, Map<String, Object>> ugDetails = new HashMap<>();
                    for (UserGroup u : userGroups) {
                        final Map<String, Object> details = userGroupToMap(u, connection);
                        ugDetails.put(u.getName(), details);
                    }
                    mapped.put("mappedlocalusergroups", ugDetails);
                } else {
                    mapped.put("mappedlocalusergroups", null);
                }

                // Result entries are keyed by the group ID as a string.
                groupListResult.put(String.valueOf(extUserGroup.getId()), mapped);
            }
        }

        return groupListResult;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Redirect enabled means a path ID, so the details dialog is shown; otherwise the create
        // dialog.
        if (isRedirectEnabled()) {
            return buildDetailsDialog();
        } else {
            return buildCreateDialog();
        }
    }

    private StringBuilder buildCreateDialog() {
        StringBuilder builder = loadTemplate("pattern/pattern_extusergroup_dialog_create_update.html");

        // Each hook gets the builder the previous one returned; PinAccountHook swaps in its own
        // template, so the map appended below follows whichever template the last hook returned.
        for (ExtUserGroupHook hook : hooks) {
            builder = hook.decorateDialog(builder);
        }

        builder.append(renderMap(resultMap, "extusergroup",true));
        return builder;
    }

    private StringBuilder buildDetailsDialog() {
        StringBuilder builder = loadTemplate("pattern/pattern_extusergroup_dialog_create_update.html");

        builder.append(loadTemplate("pattern/pattern_extusergroup_details.html"));

        StringBuilder listSoftSign = null;
        Map<String, String> softSignMap = new HashMap<>();
        // getSealsAndLinks returns an empty map when there are no seals at all, so a missing links
        // key means there is no seal section to show.
        if (!resultMap.containsKey("links")) {
            // replace needed tags
            StringUtils.clearTag(builder, "%linkedseal%");
        }else {
            // obtain seal specific field from resultMap
            final Map<Long, Map<String, Object>> usableSeals =
                    (Map<Long, Map<String, Object>>) resultMap.remove("seals");
            final Map<Long, Map<String, Object>> linkedSeals =
                    (Map<Long, Map<String, Object>>) resultMap.remove("links");
            final Long usergroupId = (Long) resultMap.remove("usergroupID");
            // Linked seals are keyed by link ID, which toSoftSignList stores as softSignUserGrpID.
            listSoftSign = renderSealList(toSoftSignList(linkedSeals));

            // The usable seals, with their linked and main markers, go into the page as JSON.
            softSignMap.put("%usableSeals%", JsonFormatter.toJson(usableSeals));
            softSignMap.put("%usergroupID%", usergroupId.toString());

        }

        // insert assigned user group list
        StringBuilder listGeneric =
                DataTableRenderer.render(this, (Map<String, Object>) resultMap.get("mappedlocalusergroups"));

        // Detail tags are replaced first; a second pass fills in the user group list and the seal
        // sections.
        StringUtils.replaceTags(builder, toStringMap(resultMap), false);

        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("%groupsitem%", listGeneric.toString());

        if (listSoftSign != null) {
            replaceMap.put("%seals%", listSoftSign.toString());
            replaceMap.putAll(softSignMap);
        }

        StringUtils.replaceTags(builder, replaceMap, false);

        return builder;
    }
}
