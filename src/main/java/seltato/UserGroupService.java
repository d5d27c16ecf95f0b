package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Service for user group management.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserGroupService implements UserGroupRepository {

  /**
   * Injected per request scope, so every DAO call in this service gets the same connection for the
   * length of one request.
   */
  @Injectable
  private Connection connection;

  /**
   * Get a usergroup by its id.
   *
   * @param userGroupId identifier of the usergroup to find
   * @param orgId       organisation ID
   * @return the found user group, or null if not found
   * @throws SQLException if DB error
   * @throws StatusException if service error
   */
  @Override
  public UserGroup findUserGroup(@NotNull final Long userGroupId, @NotNull final Long orgId)
      throws SQLException, StatusException {
    Objects.requireNonNull(userGroupId, "Cannot get usergroup by id. User group id is null.");
    Objects.requireNonNull(orgId, "Cannot get usergroup by id. OrgId is null.");

    final Cache cache = CacheManager.getInstance().requestCache(getClass(),
        Long.class,
        UserGroup.class);
    // Checked DAO errors are rewrapped as RuntimeException inside the loader, so callers may see
    // an unchecked exception rather than the declared SQLException or StatusException.
    return (UserGroup) cache.getOrLoad(userGroupId, () -> {
      try {
        return ServiceLocator.getInstance(UserGroupDao2.class)
            .findByIdAndOrg(userGroupId, orgId, connection);
      } catch (SQLException | StatusException e) {
        throw new RuntimeException("Cannot get user group by id: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Get a usergroup by its name and orgId.
   *
   * @param userGroupName name of the usergroup to find
   * @param orgId         organisation ID
   * @return the found user group, or null if not found
   * @throws SQLException if DB error
   * @throws StatusException if service error
   */
  @Override
  public UserGroup findUserGroupByName(@NotNull final String userGroupName, @NotNull final Long orgId)
      throws SQLException, StatusException {
    Objects.requireNonNull(userGroupName, "Cannot get usergroup. User group name is null.");
    Objects.requireNonNull(orgId, "Cannot get usergroup. OrgId is null.");

    final Cache cache = CacheManager.getInstance().requestCache(getClass(),
        String.class,
        UserGroup.class);
    return (UserGroup) cache.getOrLoad(userGroupName, () -> {
      try {
        return ServiceLocator.getInstance(UserGroupDao2.class)
            .findByName(userGroupName, orgId, connection);
      } catch (SQLException | StatusException e) {
        throw new RuntimeException("Cannot get user group by id: " + e.getMessage(), e);
      }
    });
  }

  /**
   * The user groups of the given names in the organisation, in the order of the names; a name
   * without a group there is left out.
   */
  public @NotNull List<UserGroup> findUserGroups(@NotNull final List<String> userGroupNames,
      @NotNull final Long orgId) throws SQLException, StatusException {
    final List<UserGroup> userGroups = new LinkedList<>();
    for (final String userGroupName : userGroupNames) {
      final UserGroup userGroup = userGroupName == null ? null : findUserGroupByName(userGroupName, orgId);
      if (userGroup != null) {
        userGroups.add(userGroup);
      }
    }
    return userGroups;
  }

  /**
   * Collected into a set, so repeated values from the role rows appear only once.
   */
  @Override
  public @NotNull Set<Long> getUserGroupIds(@NotNull final Long userIdId,
      @NotNull final Long orgId)
      throws SQLException {
    final UserRole role = new UserRole();
    role.setUserIdId(userIdId);
    return ServiceLocator.getInstance(UserRoleDao2.class)
        .findByExample(role, connection).stream()
        .map(UserRole::getUserGroupId).collect(Collectors.toSet());
  }

  /**
   * Check if a user belongs to a usergroup with given name in a specific org.
   *
   * @param userIdId      userIdId of the user to check usergroup membership
   * @param userGroupName name of the usergroup to check for
   * @param orgId         organisation ID
   * @param context       optional context holder
   * @param signerIp      signer IP address to compare with IP ranges from usergroup IP ranges
   * @return true if the user is a member of the group, false if e.g. a user group does not exist in
   * the database, or if the user is not a member of the group
   * @throws SQLException     if DB error
   * @throws StatusException if service error
   */
  @Override
  public boolean checkAccess(@NotNull final Long userIdId,
      @NotNull final String userGroupName,
      @NotNull final Long orgId,
      @Nullable final SecSignSession context,
      @Nullable final InetAddress signerIp)
      throws SQLException, StatusException {
    Objects.requireNonNull(userIdId, "Cannot check if user is member of a usergroup. UserId is null.");
    Objects.requireNonNull(userGroupName, "Cannot check if user is member of a usergroup. User group name is null.");
    Objects.requireNonNull(orgId, "Cannot check if user is member of a usergroup. OrgId is null.");

    // find usergroup based on identifier for the org coming from request
    final UserGroup userGroup;
    // Goes to the DAO directly rather than through the name cache used by findUserGroupByName.
    userGroup = ServiceLocator.getInstance(UserGroupDao2.class)
        .findByName(userGroupName, orgId, connection);
    // A group that does not exist means no access, not an error.
    if (userGroup == null) {
      Logger.logVerbose("No default user group with name " + userGroupName + " found.");
      return false;
    }

    // The example has no fields set, so the lookup is not narrowed to this group; the resolver
    // receives the group alongside all loaded ranges.
    final List<UserGroupIpRange> existing = ServiceLocator
        .getInstance(UserGroupIpRangeDao.class)
        .findByExample(new UserGroupIpRange(), connection);
    return UserGroupResolver.fromCache(context, orgId).selectAll().isUserGroupAllowed(userIdId,
        userGroup, signerIp, existing, connection, false);
  }

  /**
   * Finds a user group id referenced by the given name and the given organization id.
   *
   * @param name              name of the user group to search
   * @param createIfNotExists if true and no group is found by the exact name, the lookup is
   *                          repeated with the lower case name
   * @param orgId             organization id
   * @return the id of the found user group or null if no such group exists
   * @throws SQLException if DB error
   * @throws StatusException if service error
   */
  @Override
  @Nullable
  public Long findUserIdByName(final String name,
      final boolean createIfNotExists,
      @NotNull final Long orgId)
          throws SQLException, StatusException {
    // Any failure of the name lookup, including unchecked ones from the cache loader, is logged
    // and treated as not found, so the lower-case retry can still run.
    UserGroup ug = null;
    try {
      ug = findUserGroupByName(name, orgId);
    } catch (Exception e) {
      Logger.logException(e);
    }

    if (ug != null) {
      return ug.getId();
    } else if (createIfNotExists) {
      final String lowerCaseName = name.toLowerCase();
      final UserGroup example = new UserGroup();
      try {
        example.addWhereFunctionPattern("name", 23);
      } catch (final BoException e) {
        throw new StatusException("Cannot set QBE pattern 'func lower' for user groups", e);
      }
      example.setName(lowerCaseName);
      example.setOrgId(orgId);
      final List<UserGroup> results = ServiceLocator.getInstance(UserGroupDao2.class)
          .findByExample(
              example, connection);

      // Several groups can match case-insensitively; only the first is returned, so the choice
      // follows the DAO's result order.
      if (!results.isEmpty()) {
        Logger.logVerbose("Found " + results.size()
            + " usergroups with lower case name '" + lowerCaseName + "'");
        return results.get(0).getId();
      }
    }
    return null;
  }

  /**
   * Finds the ids of the user groups with the given names in the given organization.
   *
   * @param names names of the user groups to search
   * @param orgId organization id
   * @return the ids of the found user groups
   * @throws SQLException if DB error
   * @throws StatusException if service error
   */
  @Override
  public @NotNull List<Long> findUserIds(
      @NotNull final List<String> names,
      @NotNull final Long orgId)
      throws SQLException, StatusException {
    Objects.requireNonNull(names,
        "Cannot get usergroup ids for names because the list is null");
    Objects.requireNonNull(orgId, "Cannot get usergroup ids for names because the orgId is null");

    final UserGroupDao2 dao = ServiceLocator
        .getInstance(UserGroupDao2.class);
    // One id per name, in input order, and duplicate names give duplicate ids. If findByName
    // returns null for a name, getId throws NullPointerException and no list is returned.
    final List<Long> ids = new LinkedList<>();
    for (final String name : names) {
      ids.add(dao.findByName(name, orgId, connection).getId());
    }
    return ids;
  }

  /**
   * The ids of the users that are members of the given user group in the given organization.
   */
  public @NotNull Set<Long> findUserIds(@NotNull final Long userGroupId, @NotNull final Long orgId) throws SQLException {
    return new HashSet<>(ServiceLocator.getInstance(UserRoleDao2.class).findUserIdsByUserGroup(userGroupId, orgId, connection));
  }

  /**
   * Adds the user to each listed group, then clears the org caches once, even when nothing was
   * inserted.
   */
  @Override
  public void addUsersToGroup(@NotNull final Long userId,
      @NotNull List<Long> groupIds,
      @NotNull final Long orgId)
      throws SQLException, StatusException, LookupException {
    Objects.requireNonNull(userId, "Can't add user to groups. UserId is null.");
    Objects.requireNonNull(groupIds, "Can't add user to groups. User group ids are null.");
    Objects.requireNonNull(orgId, "Can't add user to groups. OrgId is null.");

    final UserRoleDao2 userRoleDao
        = ServiceLocator.getInstance(UserRoleDao2.class);
    // A row is inserted only when none exists yet, so groups the user already has, or ids repeated
    // in the list, are skipped and not audited.
    for (final Long userGroupId : groupIds) {
      final UserRole userRole = new UserRole();
      userRole.setUserIdId(userId);
      userRole.setUserGroupId(userGroupId);
      if (userRoleDao.countRows(userRole, connection) == 0) {
        userRoleDao.insertBo(userRole, connection);

        final String message = "Inserted userId " + userId + " into userGroup "
            + userGroupId;
        SecAppServerThread.getAuditService().logEvent(
            connection,
            orgId,
            2000,
            message,
            userId,
            "userid",
            0L,
            null);
      }
    }
    // clear caches
    OrgInheritService.clearCachesForOrg(orgId);
  }

  /**
   * Adds the user to the user groups of the given contingent user type.
   */
  public void removeUserContingent(final Long userId, final Long userTypeId, final Long orgId)
      throws SQLException, StatusException, LookupException, DaoException {
    SecPkiSessionRegistry.getInstance().getContingentUserTypeManager().removeUserContingent(userId, userTypeId, orgId);
  }

  /**
   * Removes the user from each listed group, then clears the org caches once, even when nothing
   * was deleted.
   */
  @Override
  public void removeUsersFromGroup(@NotNull final Long userId,
      @NotNull final List<Long> groupIds,
      @NotNull final Long orgId)
      throws SQLException, StatusException {
    Objects.requireNonNull(userId, "Can't remove user from groups. UserId is null.");
    Objects.requireNonNull(groupIds, "Can't remove user from groups. User group ids are null.");
    Objects.requireNonNull(orgId, "Can't remove user from groups. OrgId is null.");

    final UserRoleDao2 userRoleDao
        = ServiceLocator.getInstance(UserRoleDao2.class);
    for (final Long userGroupId : groupIds) {
      final UserRole userRole = new UserRole();
      userRole.setUserIdId(userId);
      userRole.setUserGroupId(userGroupId);
      // Deletes only when exactly one matching row exists; with zero or with more than one nothing
      // is deleted and no audit entry is written.
      if (userRoleDao.countRows(userRole, connection) == 1) {
        userRoleDao.deleteBoCount(userRole, connection);

        final String message = "Removed userId " + userId + " from userGroup "
            + userGroupId;
        SecAppServerThread.getAuditService().logEvent(
            connection,
            orgId,
            2001,
            message,
            userId,
            "userid",
            0L,
            null);
      }
    }
    // clear caches
    OrgInheritService.clearCachesForOrg(orgId);
  }
}
