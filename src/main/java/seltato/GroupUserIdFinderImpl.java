/*
 * Resolves a group name to the ids of its users in three lookups on the injected connection, each
 * made on behalf of the session's user. The first finds the group by name, the second its
 * assignments to user groups, and the third the user roles in those user groups.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserRole;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class GroupUserIdFinderImpl implements GroupUserIdFinder {

    @Injectable
    private Connection dbConnection;
    @Injectable
    private AbstractServerSession sessionContext;

    @Override
    @NotNull
    public Set<Long> findUserIdsByGroupName(String groupName) throws StatusException, SQLException, ErrorCodeException {
        ExtUserGroup group = BusinessLogicRegistry.getInstance(ExtUserGroupService.class).getGroupByName(groupName, sessionContext.getUserId(), dbConnection);
        Long groupId = group.getId();
        // A group found without an id is reported as not found, with error code 404.
        if (groupId == null) {
            throw new ErrorCodeException("No Group with the name " + groupName + " has been found", 404);
        }

        // Each assignment contributes its user group id to the list that the role query filters
        // on.
        List<Long> userGroupIds = BusinessLogicRegistry.getInstance(GroupAssignmentService.class).findGroupAssignments(groupId, sessionContext.getUserId(), dbConnection)
                .stream()
                .map(groupAssignment -> groupAssignment.getUserGroupId())
                .collect(Collectors.toList());

        UserRole example = new UserRole();
        try {
            // The pattern condition restricts the example to roles whose userGroupId is in the
            // collected list; if setting it fails, the error surfaces as a StatusException.
            example.addPatternCondition("userGroupId", 12, userGroupIds);
        } catch (BoException e) {
            throw new StatusException("Cannot set pattern condition for userGroupId in table UserGroup: " + e.getMessage(), e);
        }

        // Collecting into a set removes duplicates, so a user with roles in several user groups
        // appears once.
        return BusinessLogicRegistry.getInstance(UserRoleDao2.class).findByExample(example, dbConnection).stream()
                .map(userRole -> userRole.getUserIdId())
                .collect(Collectors.toSet());
    }
}
