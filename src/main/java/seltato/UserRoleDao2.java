package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * DAO for UserRole rows, which link a user ID to a user group. Membership changes follow the
 * SysAdmin and Anonymous group rules.
 */
public class UserRoleDao2 extends AbstractDatabaseCheck<UserRole>
{
    /**
     * Constructor.
     *
     * @param context  currently active application context.
     * @param session  currently active session object.
     */
    public UserRoleDao2(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected UserRole newBo()
    {
        return new UserRole();
    }

    /**
     * Uses the group attached to the role if there is one. Otherwise it loads the group by ID, and
     * with neither it throws StatusException.
     */
    private static boolean isSysAdminRole(final UserGroupDao2 userGroupDao, final UserRole role,
            final Connection connection)
            throws StatusException, SQLException
    {
        UserGroup userGroup = role.getUserGroup();

        if (null == userGroup) {
            // Without an attached user group, we have to fall back to the userGroupID
            Long userGroupId = role.getUserGroupId();
            if (null != userGroupId)
                userGroup = userGroupDao.findById(userGroupId, connection);
                // If even the userGroupID is not present, we're in trouble
            else
                throw new StatusException("Neither a user group nor a user group ID has been "
                        + "provided with 'reqUpdateUserRole'.");
        }
        
        // The match is by name and ignores case, so "sysadmin" counts as SysAdmin.
        return userGroup.getName().equalsIgnoreCase("SysAdmin");

    }

    @NotNull
    public List<UserRole> findRolesByUserGroup(Long usergroupId, Long orgId, final Connection connection) throws SQLException {
        // Both arguments must be non-null. A null throws NullPointerException before querying.
        if (orgId == null) throw new NullPointerException("Cannot get usergroup userroles. OrgId is null");
        if (usergroupId == null) throw new NullPointerException("Cannot get usergroup userroles. UserGroupId is null");

        UserRole role = new UserRole();
        role.setUserGroupId(usergroupId);
        return findByExample(role, connection);
    }

    @NotNull
    public List<Long> findUserIdsByUserGroup(@NotNull Long usergroupId, @NotNull Long orgId, final Connection connection) throws SQLException {
        List<UserRole> list = findRolesByUserGroup(usergroupId, orgId, connection);
        if (list.isEmpty()) {
            return Collections.emptyList();
        }
        // One ID per matching role row. A user with several rows appears several times.
        return list.stream().map(UserRole::getUserIdId).collect(Collectors.toList());
    }

    // SysAdmin group membership may only be altered by another SysAdmin member.
    private final void verifySysAdminChange(final UserGroupDao2 userGroupDao, final UserRole role,
            final Connection connection)
            throws StatusException, SQLException
    {
        // Applies only when the target group is SysAdmin. The caller is taken from session. A
        // missing session, user or group list leaves the flag false and the change is rejected.
        if (isSysAdminRole(userGroupDao, role, connection)) {
            // Get the current user
            final UserId user = null == session ? null : session.getUserId();
            final Long userId = null == user ? null : user.getId();
            // Get this users groups
            final List<UserGroup> userGroups = null == userId ? null : userGroupDao.findByUserId(userId, connection);
            // Is this user part of the SysAdmin group?
            boolean userIsSysAdmin = false;
            // The assignment inside the condition ends the loop at the first SysAdmin group found.
            if (null != userGroups)
                for (UserGroup userGroup : userGroups)
                    // If there was a SysAdmin role on this data object, then the current user is part of SysAdmin
                    if (userIsSysAdmin = userGroup.getName().equalsIgnoreCase("SysAdmin"))
                        break;
            // If this user is not a SysAdmin, we don't allow them to change this membership
            if (!userIsSysAdmin)
                throw new StatusException("SysAdmin group membership may only be altered by another SysAdmin member.");
        }
    }

    // Resolves user group names to IDs, thereby validating these group names
    private final KeyValuePair<Long[], SignatureUnitResponse> resolveUserGroupIds
            (final String[] userGroupNames, final Long orgId, final Connection connection)
            throws SQLException
    {
        // Returns the resolved IDs and a status. The status stays unset on success. The IDs are
        // null when no names were given or a name was rejected.
        final SignatureUnitResponse ret = new SignatureUnitResponse();
        if (null != userGroupNames) {
            final UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
            Long useOrgId = orgId;
            if (null == useOrgId) {
                Logger.logVerbose("OrgId missing in request data ReqUpdateUserRole. Will check session.");
                // Without an org ID in the request, names are resolved in the session's
                // organization.
                useOrgId = session.getSessionOrgId();
            }
            // Iterate over all user group names and turn them into IDs
            final Long[] ret1 = new Long[userGroupNames.length];
            for (int i = 0; i < userGroupNames.length; ++i) {
                final String userGroupName = userGroupNames[i];
                // Reject empty group names
                if (null == userGroupName) {
                    final String errorStatus =
                            "Desired user group name '" + i + "' in update-user-role-request is null.";
                    ret.setStatusCode(105);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    // The first bad name stops resolution, and IDs resolved before it are
                    // discarded.
                    return new KeyValuePair<>(null, ret);
                }
                // Cannot add someone to the anonymous group
                if (userGroupName.equalsIgnoreCase("Anonymous")) {
                    final String errorStatus = "Cannot insert a user into the anonymous group, since this group " +
                            "represents users that are anonymous.";
                    ret.setStatusCode(114);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    return new KeyValuePair<>(null, ret);
                }
                // Prepare the query
                final UserGroup queryUserGroup = new UserGroup();
                queryUserGroup.setName(userGroupName);
                queryUserGroup.setOrgId(useOrgId);
                // Perform the query to find the ID of this group
                final List<UserGroup> queryResult = userGroupDao.findByExample(queryUserGroup, connection);
                // Exactly one group with this name may exist in the organization. Zero or several
                // matches both reject the request.
                if (queryResult.size() != 1) {
                    final String errorStatus = "Desired user group name '" + userGroupName
                            + "' in update-user-role-request does not exist in orgID " + useOrgId;
                    ret.setStatusCode(105);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    return new KeyValuePair<>(null, ret);
                }
                // Everything's A-OK. This group exists!
                ret1[i] = queryResult.get(0).getId();
            }
            return new KeyValuePair<>(ret1, ret);
        } else {
            return new KeyValuePair<>(null, ret);
        }
    }

    // Validates user group IDs
    private final SignatureUnitResponse validateUserGroupIds
            (final Long[] userGroupIds, final Long orgId, final Connection connection)
            throws SQLException, StatusException
    {
        final SignatureUnitResponse ret = new SignatureUnitResponse();
        if (null != userGroupIds) {
            final UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
            Long useOrgId = orgId;
            if (null == useOrgId) {
                Logger.logVerbose("OrgId missing in request data ReqUpdateUserRole. Will check session.");
                useOrgId = session.getSessionOrgId();
            }
            // Get the anonymous group
            final UserGroup queryUserGroup = new UserGroup();
            queryUserGroup.setName("Anonymous");
            // Anonymous is looked up by name only, so the Anonymous groups of all organizations
            // are collected.
            final Set<Long> anonymousGroupIds = userGroupDao.findByExample(queryUserGroup, connection).stream()
                    .map(UserGroup::getId).collect(Collectors.toSet());
            // Iterate over all user group IDs and validate them
            for (Long userGroupId : userGroupIds) {
                // Reject empty group IDs
                if (null == userGroupId) {
                    final String errorStatus =
                            "Desired user group id '" + userGroupId + "' in update-user-role-request is null.";
                    ret.setStatusCode(105);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    return ret;
                }
                // Cannot add someone to the anonymous group
                if (anonymousGroupIds.contains(userGroupId)) {
                    final String errorStatus = "Cannot insert a user into the anonymous group, since this group " +
                            "represents users that are anonymous.";
                    ret.setStatusCode(114);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    return ret;
                }
                // Verify that this user group exists in the database
                final List<UserGroup> foundGroups = userGroupDao.findByIdAndName(userGroupId, null, connection);
                if (foundGroups.size() != 1 || !Objects.equals(useOrgId, foundGroups.get(0).getOrgId())) {
                    final String errorStatus = "Desired user group id '" + userGroupId
                            + "' in update-user-role-request does not exist in orgID " + useOrgId;
                    ret.setStatusCode(105);
                    ret.setStatusMsg(errorStatus);
                    Logger.logError(errorStatus);
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Makes the user's memberships equal to the union of the given names and IDs. It removes
     * first, then inserts, and each change is checked for SysAdmin and written to the audit log.
     */
    public SignatureUnitResponse updateUserRoles(final Connection connection, SecSignIdMemberRequest secSignIdMember)
            throws StatusException, SQLException, LookupException
    {
        // Prepare the return value
        final SignatureUnitResponse simpleResponse = new SignatureUnitResponse();
        // Get the list of new user group names AND IDs
        final String[] userGroupNames = secSignIdMember.getUserGroupNames();
        final Long[] userGroupIds = secSignIdMember.getUserGroupIds();
        // Both arrays cannot be absent
        if (null == userGroupIds && null == userGroupNames) {
            final String errorStatus = "Missing list of desired user group names/ids in update-user-role-request";
            simpleResponse.setStatusCode(105);
            simpleResponse.setStatusMsg(errorStatus);
            Logger.logError(errorStatus);
            return simpleResponse;
        } else {
            final KeyValuePair<Long[], SignatureUnitResponse> successfulNames =
                    resolveUserGroupIds(userGroupNames, secSignIdMember.getOrgId(), connection);
            final SignatureUnitResponse resolveInfo = successfulNames.getValue();
            // Check the status of group name resolution (-1: no error status has been set)
            if (resolveInfo.getStatusCode() != -1) {
                // Name resolution has failed!
                return resolveInfo;
            } else {
                final Long[] resolvedIds = successfulNames.getKey();
                final SignatureUnitResponse validationInfo =
                        validateUserGroupIds(userGroupIds, secSignIdMember.getOrgId(), connection);
                // Check the status of the group ID validation
                if (validationInfo.getStatusCode() != -1) {
                    // ID validation has failed!
                    return validationInfo;
                } else {
                    // Create a set of user groups that the user should be a member of
                    final Set<Long> requestedGroupIds = new HashSet<>();
                    // Names and IDs are merged into one set, so a group given both ways is handled
                    // once.
                    if (null != userGroupIds)
                        Collections.addAll(requestedGroupIds, userGroupIds);
                    if (null != resolvedIds)
                        Collections.addAll(requestedGroupIds, resolvedIds);
                    // Get the user ID
                    final Long userIdId = secSignIdMember.getUserIdId();
                    // Get the list of current member ships
                    final UserRole sampleRole = new UserRole();
                    // Current memberships are found by user ID alone, across all organizations.
                    sampleRole.setUserIdId(userIdId);
                    // Add all requested groups to a set and then remove those that
                    // we are already a member of (thereby avoiding unnecessary INSERTs)
                    final Set<Long> groupsToInsert = new HashSet<>(requestedGroupIds);
                    // Create a set of all groups that the user is currently a member
                    // of but won't be a member of after processing the request
                    final Set<Long> groupsToDelete = new HashSet<>();
                    // Group the roles related to existing entries with the new set of requested groups
                    for (UserRole currentRole : findByExample(sampleRole, connection)) {
                        final Long currentGroupId = currentRole.getUserGroupId();
                        // Groups already held are dropped from the insert set. Held groups that
                        // were not requested are marked for removal.
                        if (requestedGroupIds.contains(currentGroupId)) {
                            // Group is already present and does not need to be inserted
                            groupsToInsert.remove(currentGroupId);
                        } else {
                            // Group is currently assigned to the user but not needed in future
                            groupsToDelete.add(currentGroupId);
                        }
                    }
                    // Get references to relevant Dao's
                    final UserGroupDao2 userGroupDao = BusinessLogicRegistry.getInstance(UserGroupDao2.class);
                    final UserRoleDao2 userRoleDao = new UserRoleDao2(context, session);
                    // First round: Delete users from groups
                    for (Long userGroupId : groupsToDelete) {
                        // Setup an example for deletion
                        UserRole userRole = new UserRole();
                        userRole.setUserIdId(userIdId);
                        userRole.setUserGroupId(userGroupId);
                        // SysAdmin membership may only be changed by SysAdmins
                        verifySysAdminChange(userGroupDao, userRole, connection);
                        // Remove the user from the user group and write it to the audit-log
                        userRoleDao.deleteBoCount(userRole, connection);
                        final String auditLogMessage = "Removed userId " + userIdId + " from userGroup " + userRole.getUserGroupId();
                        getConnectionPool().writeAuditLog(connection, secSignIdMember.getOrgId(),
                                2001, auditLogMessage, userIdId,
                                "userid", 0L, null);
                    }
                    // Second round: Insert users into new groups
                    for (Long userGroupId : groupsToInsert) {
                        // Setup an example for insertion
                        UserRole userRole = new UserRole();
                        userRole.setUserIdId(userIdId);
                        userRole.setUserGroupId(userGroupId);
                        // SysAdmin membership may only be changed by SysAdmins
                        verifySysAdminChange(userGroupDao, userRole, connection);
                        // Insert the user into the user group and write it to the audit-log
                        upsertBo(userRole, connection);
                        final String auditLogMessage = "Inserted userId " + userIdId + " into userGroup " + userRole.getUserGroupId();
                        getConnectionPool().writeAuditLog(connection, secSignIdMember.getOrgId(),
                                2000, auditLogMessage, userIdId,
                                "userid", 0L, null);
                    }
                    // The validation response is reused for the result, with status 0 and "OK".
                    validationInfo.setStatusMsg("OK");
                    validationInfo.setStatusCode(0);
                    return validationInfo;
                }
            }
        }
    }

    /**
     * updateUserRoles replaces the full membership, so the user's current group names must be
     * passed along with the new one or they would be removed.
     */
    public SignatureUnitResponse addUserGroupToUser(final Long userId, final Long userGroup, final Long orgId,
            final Connection connection) throws SQLException, StatusException {
        final UserGroupDao2 userGroupDao = new UserGroupDao2(context, session);
        String[] oldGroups = userGroupDao.getGroupNames(userId, orgId, false, connection);
        // Get the name of the new group
        final String newGroup = userGroupDao.findById(userGroup, connection).getName();
        // Add the new group to the old list
        String[] groups = Arrays.copyOf(oldGroups, oldGroups.length + 1);
        // For example, old groups ["A", "B"] plus new group "C" give ["A", "B", "C"].
        groups[oldGroups.length] = newGroup;
        // Build a request that assigns the user to all of these groups
        final SecSignIdMemberRequest member = new SecSignIdMemberRequest();
        member.setUserIdId(userId);
        member.setUserGroupNames(groups);
        member.setOrgId(orgId);
        try {
            return updateUserRoles(connection, member);
        } catch (BoException e) {
            throw new StatusException(e.getMessage(), e);
        }
    }

    /**
     * Stores the membership of a user in a user group; an existing one stays as it is. With
     * validate, the user group and the user id must exist.
     */
    public void save(@NotNull final UserRole userRole, final Connection connection, final boolean validate)
            throws StatusException, SQLException, BoException
    {
        if (validate) {
            if (null == new UserGroupDao2(context, session).findById(userRole.getUserGroupId(), connection))
                throw new StatusException("User group " + userRole.getUserGroupId() + " not found.");
            if (null == new UserIdService2(context, session).findById(userRole.getUserIdId(), connection))
                throw new StatusException("UserID " + userRole.getUserIdId() + " not found.");
        }
        upsertBo(userRole, connection);
    }

    /**
     * Puts a user ID into the SysAdmin group.
     * @param sysAdminUserId ID of the user that should be added to the SysAdmin group.
     * @param connection Connection to the database.
     * @throws StatusException
     * @throws SQLException
     * @throws LookupException
     */
    public void addUserToSysAdminGroup(final Long sysAdminUserId, final Connection connection)
            throws StatusException, SQLException, LookupException
    {
        // Get reference to the UserGroup DAO
        final UserGroupDao2 userGroupDao = new UserGroupDao2(context, session);
        // Get organization that sysadmin user belongs to
        final UserId userId = new UserIdService2(context, session).getUserId(sysAdminUserId, connection);

        // Get the SysAdmin group ID for that organization
        final UserGroup sampleUserGroup = new UserGroup();
        sampleUserGroup.setName("SysAdmin");
        sampleUserGroup.setOrgId(userId.getOrgId());
        List<UserGroup> sysAdminGroups = userGroupDao.findByExample(sampleUserGroup, connection);
        // Exactly one SysAdmin group must exist in the user's organization. None and several are
        // both errors.
        if (sysAdminGroups.isEmpty())
            throw new StatusException("User group " + sampleUserGroup.getName()
                    + " of organization " + userId.getOrgId() + " not found.");
        else if (sysAdminGroups.size() != 1)
            throw new StatusException("Found " + sysAdminGroups.size() + " " + sampleUserGroup.getName()
                    + " user groups of organization " + userId.getOrgId());
        UserGroup sysAdminGroup = sysAdminGroups.get(0);
        Logger.logInfo("Including userID " + sysAdminUserId + " into SysAdmin user group " + sysAdminGroup.getId());

        // Insert the ID of the new user into the SysAdmin user group
        final UserRole userRole = new UserRole();
        userRole.setUserGroupId(sysAdminGroup.getId());
        userRole.setUserIdId(sysAdminUserId);
        try {
            // No SysAdmin permission check is made here, unlike updateUserRoles.
            upsertBo(userRole, connection);
        } catch (SQLException ex) {
            // SQLExceptions for which shouldRetry is true are logged as an existing membership and
            // swallowed. All others are rethrown.
            if (shouldRetry(ex)) {
                Logger.logInfo("UserID " + sysAdminUserId + " is already member of " +
                        "user group " + sysAdminGroup.getId());
            } else throw ex;
        }
    }

    /**
     * Checks whether the given SecSignID is a member of the given user group.
     * @param userGroupId   the user group to check
     * @param secSignId     the SecSignID
     * @param orgId         the organization's ID
     * @param connection    the database connection
     * @param errorIfMissing throw an error if absent or not
     * @return true if the SecSignID is a member of the given user group, false otherwise
     */
    public boolean hasUserRoleBySecSignId(Long userGroupId, String secSignId, Long orgId, Connection connection,
            boolean errorIfMissing) throws SQLException, StatusException {
        // With errorIfMissing, a missing input, or an unknown SecSignID, throws StatusException.
        // Without it the method returns false.
        if (userGroupId == null) {
            if (errorIfMissing) {
                throw new StatusException("Cannot check userrole for SecSignID. UserGroupId is null.");
            } else {
                return false;
            }
        }
        if (secSignId == null) {
            if (errorIfMissing) {
                throw new StatusException("Cannot check userrole for SecSignID. SecSignId is null.");
            } else {
                return false;
            }
        }
        // Check if we can find the userIdId for the given secSignId
        SecSignID secSign = new SecSignIdBL(context, session).findByUsername(secSignId, orgId, errorIfMissing, connection);
        if (secSign == null) {
            if (errorIfMissing) {
                throw new StatusException("SecSignId " + secSignId + " could not be found when checking wether they are a member of " + userGroupId);
            } else {
                return false;
            }
        }

        // Check if the userIdId from the SecSignID has the rights for the given userGroup
        return hasUserRole(secSign.getUserIdId(), userGroupId, connection);
    }

    /**
     * Checks whether the given userID is a member of the given user group.
     * @param userIdId current user ID.
     * @param userGroupId current user group ID.
     * @param connection SQL connection to use.
     * @return true, if the user has the userrole, false otherwise.
     * @throws StatusException if any error occurred
     * @throws SQLException if any SQL error occurred
     */
    public boolean hasUserRole(final Long userIdId, final Long userGroupId, final Connection connection)
            throws StatusException, SQLException
    {
        if (userGroupId == null) throw new StatusException("Cannot check userrole. UserGroupId is null.");
        if (userIdId == null) throw new StatusException("Cannot check userrole. UserIdId is null.");

        UserRole role = new UserRole();
        role.setUserGroupId(userGroupId);
        role.setUserIdId(userIdId);

        // True for one or more matching rows, so duplicate rows still give true.
        return countRows(role, connection) > 0;
    }
}
