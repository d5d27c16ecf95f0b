/*
 * Replaces a user's group memberships in an organisation with a computed set of group names and
 * submits it through UserRoleDao2 inside the given business-logic session. The set starts from the
 * trimmed, non-blank input names without "Anonymous"; it then gains the user's current groups when
 * keepExistingGroups is set, "SysAdmin" when a sysadmin edits their own user, and, for tenant
 * organisations, the reserved groups the user already holds. After a successful update the
 * organisation's caches are cleared. The three other public methods forward their arguments
 * unchanged to updateUserRoles.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;

/**
 * Update user roles i.e. user group membership.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserRoleUpdater {

  /**
   * The application context handed to isSysAdmin when checking the logged-in user.
   */
  @Injectable
  private AppContext session;
  @Injectable
  private Connection connection;
  /**
   * The logged-in user, compared with the target user so that a sysadmin cannot drop their own
   * "SysAdmin" membership.
   */
  @Injectable
  private AbstractServerSession loginUser;
  /**
   * Used only to pick reserved groups out of the user's current memberships; cache clearing goes
   * through the static OrgInheritService method.
   */
  @Injectable
  private OrgInheritService groupCache;

  public void updateUserRoles(@NotNull final Long userIdId,
      @NotNull final Collection<String> userGroupNames,
          final boolean keepExistingGroups,
          final boolean skipOrgMembership,
      @NotNull final Long orgId,
      @NotNull final SecAppServerThread secSessionForBL)
          throws ErrorCodeException, SQLException, StatusException {

    Objects.requireNonNull(userIdId, "Can't update the role for null userIdId");

    Objects.requireNonNull(userGroupNames, "Can't update the role for null userGroupNames");
    Objects.requireNonNull(orgId, "Can't update the role for null orgId");
    Objects.requireNonNull(secSessionForBL, "Can't update the role for null secSessionForBL");

    // Example: [" Sales ", "", "anonymous", "Sales"] becomes {"Sales"}; apart from "Anonymous",
    // matching and duplicate removal are case-sensitive.
    final Set<String> userGroupNameSet = userGroupNames.stream().map(String::trim)
            .filter(StringUtils::isNotBlank)
            .filter(s -> !"Anonymous".equalsIgnoreCase(s))
            .collect(Collectors.toSet());

    // Only with keepExistingGroups does an empty set end the call early; without it an empty set
    // still goes on to the update.
    if (userGroupNameSet.isEmpty() && keepExistingGroups) {
      Logger.logInfo("Can't update user role as the usergroup list is empty and nothing can be added");
      return;
    }

    // The current memberships are merged in so the update keeps them; groups with a null name or
    // named "Anonymous" in any case are left out.
    if (keepExistingGroups) {
      final List<UserGroup> existing = ServiceLocator.getInstance(UserGroupDao2.class)
          .findByUserIdWithOptions(userIdId, false, false, connection);
      for (final UserGroup ug : existing) {
        if (ug.getName() != null && !"Anonymous".equalsIgnoreCase(ug.getName())) {
          userGroupNameSet.add(ug.getName());
        }
        else {
          Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
        }
      }
    }

    // before updating userroles the AdminUser is checked if he would remove SysAdmin from his membership
    if(loginUser.getUserIdNumber().equals(userIdId)){
      if(loginUser.isSysAdmin(session, connection)){
        // The check is for the exact name "SysAdmin", so the group is re-added even if the input
        // held it in another case.
        if(!userGroupNameSet.contains("SysAdmin")){
          Logger.logWarning("The current logged in admin user cannot quit membership of group SysAdmin itself.");
          userGroupNameSet.add("SysAdmin");
        }
      }
    }

    // Memberships are loaded again here, independent of keepExistingGroups, so reserved groups of
    // a tenant organisation stay whatever names were passed in.
    if(!skipOrgMembership){
      if(OrgDao.isTenant(orgId, connection)){
        final List<UserGroup> existing = ServiceLocator.getInstance(UserGroupDao2.class)
                .findByUserIdWithOptions(userIdId, false, false, connection);

        final List<UserGroup> reserved = groupCache.filterOutReservedGroups(existing, orgId);
        reserved.forEach(groupId -> userGroupNameSet.add(groupId.getName()));
      }
    }
    // The array follows the set's iteration order, not the order of the input names.
    final String[] userGroupNameArr = userGroupNameSet.toArray(new String[0]);

    final SecSignIdMemberRequest memberReq = new SecSignIdMemberRequest();
    memberReq.setUserIdId(userIdId);
    memberReq.setUserGroupNames(userGroupNameArr);
    memberReq.setOrgId(orgId);

    // invoke update user roles with the bl-session
    final UserRoleDao2 dao = ServiceLocator.getInstanceIn(UserRoleDao2.class, secSessionForBL);
    final SignatureUnitResponse response;
    // Checked failures of the update become ErrorCodeException 500, a non-zero status code becomes
    // 400 with the returned message, and caches are cleared only after a successful update.
    try {
      response = dao.updateUserRoles(connection, memberReq);
    }
    catch (StatusException | SQLException | LookupException e) {
      throw new ErrorCodeException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
    }
    if (response.getStatusCode() != 0) {
      throw new ErrorCodeException(response.getStatusMsg(), 400);
    }

    // clear caches for the org of which the members have been updated
    OrgInheritService.clearCachesForOrg(orgId);
  }

  /** Same as {@link #updateUserRoles(Long, Collection, boolean, boolean, Long, SecAppServerThread)}. */
  public void updateGroupMembership(@NotNull final Long userIdId, @NotNull final Collection<String> userGroupNames,
      final boolean keepExistingGroups, final boolean skipOrgMembership, @NotNull final Long orgId,
      @NotNull final SecAppServerThread secSessionForBL) throws ErrorCodeException, SQLException, StatusException {
    updateUserRoles(userIdId, userGroupNames, keepExistingGroups, skipOrgMembership, orgId, secSessionForBL);
  }

  /** Same as {@link #updateUserRoles(Long, Collection, boolean, boolean, Long, SecAppServerThread)}. */
  public void updateUserGroups(@NotNull final Long userIdId, @NotNull final Collection<String> userGroupNames,
      final boolean keepExistingGroups, final boolean skipOrgMembership, @NotNull final Long orgId,
      @NotNull final SecAppServerThread secSessionForBL) throws ErrorCodeException, SQLException, StatusException {
    updateUserRoles(userIdId, userGroupNames, keepExistingGroups, skipOrgMembership, orgId, secSessionForBL);
  }

  /** Same as {@link #updateUserRoles(Long, Collection, boolean, boolean, Long, SecAppServerThread)}. */
  public void addGroups(@NotNull final Long userIdId, @NotNull final Collection<String> userGroupNames,
      final boolean keepExistingGroups, final boolean skipOrgMembership, @NotNull final Long orgId,
      @NotNull final SecAppServerThread secSessionForBL) throws ErrorCodeException, SQLException, StatusException {
    updateUserRoles(userIdId, userGroupNames, keepExistingGroups, skipOrgMembership, orgId, secSessionForBL);
  }
}
