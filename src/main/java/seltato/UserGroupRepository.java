/*
 * Declares lookups and membership changes for user groups within an organization. These cover
 * finding groups by id or name, a user's group ids, access checks, id lookups by name, and adding
 * or removing one user for a list of group ids. Every method takes an org id.
 */
package seltato;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;

public interface UserGroupRepository
{
    /**
     * Find a usergroup by ID.
     */
    public UserGroup findUserGroup(@NotNull Long orgId, @NotNull Long groupId) throws SQLException, StatusException;
    
    /**
     * Get the user group with the given name for an organization.
     */
    public UserGroup findUserGroupByName(@NotNull String groupName, @NotNull Long orgId) throws SQLException, StatusException;

    @NotNull
    public Set<Long> getUserGroupIds(@NotNull Long orgId, @NotNull Long userId) throws SQLException;

    /**
     * Checks if a user may be accessed.
     */
    public boolean checkAccess(@NotNull Long orgId, @NotNull String userName, @NotNull Long ownerId, @Nullable SecSignSession secSignSession, @Nullable InetAddress ipAddress) throws SQLException, StatusException;

    /**
     * The flag asks for the user and groups to be created when the name is not found; the result
     * may be null.
     */
    @Nullable
    public Long findUserIdByName(String userName, boolean createGroupsAndUserIfNotFound, @NotNull Long orgId) throws SQLException, StatusException;

    /**
     * ContingentUserTypeManager passes group names here and hands the returned ids to
     * addUsersToGroup or removeUsersFromGroup as group ids.
     */
    @NotNull
    public List<Long> findUserIds(@NotNull List<String> groupNames, @NotNull Long orgId) throws SQLException, StatusException;

    public void addUsersToGroup(@NotNull Long userId, @NotNull List<Long> groupIds, @NotNull Long orgId)
            throws SQLException, StatusException, LookupException;

    public void removeUsersFromGroup(@NotNull Long userId, @NotNull List<Long> groupIds, @NotNull Long orgId)
            throws SQLException, StatusException;
}
