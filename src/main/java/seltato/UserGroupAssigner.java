package seltato;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a user to, or removes a user from, the user groups given by their names.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class UserGroupAssigner {

  @Injectable
  private UserGroupRepository userGroupRepository;

  /**
   * Resolves the group names in the organization and adds the user to these groups, or removes
   * the user from them when {@code addToGroup} is false.
   *
   * @param userId            the user
   * @param groupNames        the names of the groups; null or empty changes nothing
   * @param addToGroup        true (or null) to add, false to remove
   * @param createIfNotExists whether a name not found as given is looked up in lower case
   * @param orgId             the organization of the groups
   * @param authContext       the session of the request, for the log
   * @throws StatusException if a group name is unknown or the change fails
   */
  public void assignUserGroups(@NotNull Long userId, List<String> groupNames, Boolean addToGroup, boolean createIfNotExists,
      @NotNull Long orgId, SecAppServerThread authContext) throws SQLException, StatusException {
    // Null ids are rejected even when there are no groups, since these checks come before the
    // empty-list return.
    Objects.requireNonNull(userId, "Cannot assign user groups: userId is null");
    Objects.requireNonNull(orgId, "Cannot assign user groups: orgId is null");
    if (null == groupNames || groupNames.isEmpty()) {
      return;
    }

    List<Long> groupIds = new ArrayList<>();
    // All names are resolved before anything changes, so one unknown name aborts the call with no
    // group changed.
    for (String name : groupNames) {
      Long groupId = userGroupRepository.findUserIdByName(name, createIfNotExists, orgId);
      if (null == groupId) {
        throw new StatusException("User group '" + name + "' not found in organization " + orgId);
      }
      groupIds.add(groupId);
    }

    // Anything but an explicit false adds the user.
    boolean add = !Boolean.FALSE.equals(addToGroup);
    Logger.logVerbose((add ? "Adding" : "Removing") + " user " + userId + (add ? " to" : " from") + " groups " + groupNames
        + (null == authContext ? "" : " for session " + authContext.getName()));
    if (add) {
      try {
        userGroupRepository.addUsersToGroup(userId, groupIds, orgId);
      } catch (LookupException e) {
        throw new StatusException("Cannot add user " + userId + " to the groups " + groupNames + ": " + e.getMessage(), e);
      }
    } else {
      userGroupRepository.removeUsersFromGroup(userId, groupIds, orgId);
    }
  }
}
