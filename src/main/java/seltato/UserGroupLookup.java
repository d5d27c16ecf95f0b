package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Utility class for fetching user groups for login types.
 */
public class UserGroupLookup {

    /**
     * Gets the group login methods for a given username, remote address and session.
     *
     * @param usecaseDescription description of the use case executed for this request. Used in error messages.
     * @param username           name of the calling subscriber.
     * @param remoteAddr         the remote address of the caller.
     * @param secSignSession     the caller's session.
     * @param orgId              the user's org's ID
     * @param connection         database connection to use.
     * @return the group login methods found.
     * @throws SQLException if an error occurred while accessing the database.
     */
    @NotNull
    public static List<GrpLoginMethod> getLoginMethods(String usecaseDescription, String username, InetAddress remoteAddr,
                                                       SecSignSession secSignSession, Long orgId, Connection connection)
            throws StatusException, SQLException {
        // A freshly constructed example is used, and every range it matches is handed to
        // findAllowedMethods.
        UserGroupIpRange userGroupIpRange = new UserGroupIpRange();
        // This lookup is outside the try. Its SQLException propagates unchanged, while errors from
        // findAllowedMethods are wrapped in StatusException.
        List<UserGroupIpRange> userGroupIpRanges =
                BusinessLogicRegistry.getInstance(UserGroupIpRangeDao.class).findByExample(userGroupIpRange, connection);
        try {
            return BusinessLogicRegistry.getInstance(GrpLoginMethodDao.class).
                    findAllowedMethods(usecaseDescription, username, remoteAddr, userGroupIpRanges, secSignSession, orgId, connection);
        } catch (SQLException | BoException e) {
            // Keeps the cause and names the use case and username in the message.
            throw new StatusException("Error while getting all group login methods for usecase description " +
                    usecaseDescription + " and username " + username + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Retrieve the user groups referenced by the generic user group of a given login type.
     * Returns an empty list if there is no such generic user group or if it refers to an external user group.
     */
    @NotNull
    public static List<UserGroup> getUserGroupsForLoginType(Long orgId, Connection connection, Long loginType)
            throws SQLException {
        // If several generic groups match the login type, only the first one is used.
        GenericUserGroup genericUserGroup = ListUtil.first(
                BusinessLogicRegistry.getInstance(GenericUserGroupBo.class).
                        findByLoginType(loginType,orgId, connection)
        );
        if (genericUserGroup == null) {
            Logger.logVerbose("No generic usergroup found for login type '" + loginType + "' in org with ID '" + orgId + "'.");
            return Collections.emptyList();
        } else if (genericUserGroup.getGroupKind() == 2) {
            Logger.logVerbose("The generic usergroup found for login type '" + loginType + "' in org with ID '" + orgId +
                    "' refers to an external usergroup.");
            return Collections.emptyList();
        }
        Long externalGroupId = genericUserGroup.getUserGroupId();
        UserGroup fetchUserGroup = new UserGroup();
        // The example restricts the lookup to the group ID and the given org ID.
        fetchUserGroup.setId(externalGroupId);
        fetchUserGroup.setOrgId(orgId);
        Logger.logVerbose("Get usergroup with ID '" + externalGroupId + "' for login type '" + loginType +
                "' in org with ID '" + orgId + "'.");
        return BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByExample(fetchUserGroup, connection);
    }

    /**
     * Get all user groups matching any of the login types.
     *
     * @return a new list, which can be freely modified
     */
    public static List<UserGroup> getAllUserGroups(Long orgId, Connection connection) throws SQLException {
        // The set merges groups that are reachable through several login types, based on UserGroup
        // equality. The resulting order is undefined.
        Set<UserGroup> result = new HashSet<UserGroup>();
        for (LoginMethod method : LoginMethod.values()) {
            List<UserGroup> userGroupsForLoginType =
                    getUserGroupsForLoginType(orgId, connection, Long.valueOf(method.getCode()));
            result.addAll(userGroupsForLoginType);
        }
        // Copied into a new ArrayList so callers get a modifiable list, even when every lookup
        // returned the immutable empty list.
        return new ArrayList<UserGroup>(result);
    }

    /**
     * Links the given generic user group to the group login methods of the given login types.
     *
     * @param genericUserGroup the generic user group
     * @param loginTypes       the login types to be assigned to the generic user group
     * @param usecaseDesc      the use case in which this request was executed.
     * @throws StatusException if an error occurs while linking the generic user group to
     *                         its login methods
     */
    public static void linkGenericUserGroup(GenericUserGroup genericUserGroup, List<Long> loginTypes,
                                            String usecaseDesc, Connection connection)
            throws StatusException {
        try {
            // SQL and Bo errors are wrapped in StatusException together with the group and login
            // type IDs.
            BusinessLogicRegistry.getInstance(GrpLoginMethodDao.class).
                    assignLoginTypes(genericUserGroup, loginTypes, usecaseDesc, connection);
        } catch (SQLException | BoException e) {
            throw new StatusException("Error while linking the generic user group" + genericUserGroup +
                    " to group login methods for login type ids " + loginTypes + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

}
