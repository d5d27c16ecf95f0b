package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * The assignments of local user groups to external user groups (table UsrGrpExtGrpMap): a member
 * of the external group in an LDAP directory or an Azure AD counts as a member of the local groups
 * assigned to it.
 */
public class GroupAssignmentService extends BusinessLogic<UsrGrpExtGrpMap> {

	public GroupAssignmentService(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected UsrGrpExtGrpMap newBo() {
		return new UsrGrpExtGrpMap();
	}

	/** The name of the table of the given object, with its schema. */
	public String getTableName(@NotNull Entity bo) {
		// Gives the table name together with its schema, for use in hand-written queries.
		return getQualifiedTableName(bo);
	}

	// ======================= READING ================================================

	/** The assignments of the external user group. */
	public List<UsrGrpExtGrpMap> listByExtGroup(Long extUserGroupId, Connection conn) throws SQLException {
		UsrGrpExtGrpMap pattern = new UsrGrpExtGrpMap();
		pattern.setExtUserGroupId(extUserGroupId);
		// Only the external group id is set in the pattern, so that alone selects the rows.
		return findByExample(pattern, conn);
	}

	/**
	 * Same as listByExtGroup.
	 */
	public List<UsrGrpExtGrpMap> findByGroupId(Long extUserGroupId, Connection conn) throws SQLException {
		return listByExtGroup(extUserGroupId, conn);
	}

	/** The assignments of the local user group. */
	public List<UsrGrpExtGrpMap> listByUserGroup(Long userGroupId, Connection conn) throws SQLException {
		UsrGrpExtGrpMap pattern = new UsrGrpExtGrpMap();
		pattern.setUserGroupId(userGroupId);
		return findByExample(pattern, conn);
	}

	/**
	 * The assignments of the external user group to local groups of the organisation of the given
	 * user (all organisations without a user).
	 */
	public List<UsrGrpExtGrpMap> findGroupAssignments(Long extUserGroupId, UserId user, Connection conn) throws SQLException, StatusException {
		List<UsrGrpExtGrpMap> result = new ArrayList<>();
		UserGroupDao2 groupDao = new UserGroupDao2(context, session);
		for (UsrGrpExtGrpMap mapping : listByExtGroup(extUserGroupId, conn)) {
			// Without a user, no group is read and every assignment is kept. With a user, an
			// assignment is dropped when its group is missing or when the user has no organisation
			// id.
			UserGroup group = null == user ? null : groupDao.findById(mapping.getUserGroupId(), conn);
			if (null == user || (null != group && null != user.getOrgId() && user.getOrgId().equals(group.getOrgId()))) {
				result.add(mapping);
			}
		}
		return result;
	}

	/** The ids of the local user groups assigned to the external user group. */
	public List<Long> findMappedGroupIds(Long extUserGroupId, Connection conn) throws SQLException {
		List<Long> ids = new ArrayList<>();
		for (UsrGrpExtGrpMap mapping : listByExtGroup(extUserGroupId, conn)) {
			// Removes duplicates and keeps the order in which the groups were first seen.
			if (!ids.contains(mapping.getUserGroupId())) {
				ids.add(mapping.getUserGroupId());
			}
		}
		return ids;
	}

	/** The local user groups of the organisation assigned to the external user group. */
	public List<UserGroup> findMappedGroups(Long extUserGroupId, Long orgId, Connection conn) throws SQLException, StatusException {
		List<UserGroup> groups = new ArrayList<>();
		UserGroupDao2 groupDao = new UserGroupDao2(context, session);
		for (Long userGroupId : findMappedGroupIds(extUserGroupId, conn)) {
			UserGroup group = groupDao.findById(userGroupId, conn);
			// A null orgId keeps groups of every organisation. Assignments whose local group no
			// longer exists are skipped.
			if (null != group && (null == orgId || orgId.equals(group.getOrgId()))) {
				groups.add(group);
			}
		}
		return groups;
	}

	/** The external user groups of the organisation the local user group is assigned to. */
	public List<ExtUserGroup> findExtUserGroups(Long userGroupId, Long orgId, Connection conn) throws SQLException, StatusException {
		List<ExtUserGroup> groups = new ArrayList<>();
		ExtUserGroupService extGroups = new ExtUserGroupService(context, session);
		for (UsrGrpExtGrpMap mapping : listByUserGroup(userGroupId, conn)) {
			// The cast relies on findById of ExtUserGroupService returning an ExtUserGroup.
			ExtUserGroup group = (ExtUserGroup) extGroups.findById(mapping.getExtUserGroupId(), conn);
			if (null != group && (null == orgId || orgId.equals(group.getOrgId()))) {
				groups.add(group);
			}
		}
		return groups;
	}

	/** The ids of the users in the local groups assigned to the external user group. */
	public List<Long> findMemberIds(Long extUserGroupId, Connection conn) throws SQLException, StatusException {
		// A user who is in several assigned groups is listed once, in the order first seen.
		Set<Long> members = new LinkedHashSet<>();
		UserGroupDao2 groupDao = new UserGroupDao2(context, session);
		for (Long userGroupId : findMappedGroupIds(extUserGroupId, conn)) {
			Long[] ids = groupDao.getUserIdsOfGroup(userGroupId, conn);
			// A null id array counts as a group without members.
			if (null != ids) {
				for (Long id : ids) {
					members.add(id);
				}
			}
		}
		return new ArrayList<>(members);
	}

	/** The assignments of the local user groups of the organisation. */
	public List<UsrGrpExtGrpMap> listMappings(Long orgId, Connection conn) throws SQLException, StatusException {
		List<UsrGrpExtGrpMap> result = new ArrayList<>();
		// Runs one query per local group of the organisation.
		for (UserGroup group : new UserGroupDao2(context, session).findByOrgIdOnly(conn, orgId)) {
			result.addAll(listByUserGroup(group.getUserGroupId(), conn));
		}
		return result;
	}

	public List<UsrGrpExtGrpMap> getAssignments(Long orgId, Connection conn) throws SQLException {
		try {
			return listMappings(orgId, conn);
		}
		catch (StatusException e) {
			// For callers that handle only SQL errors. The StatusException is kept as the cause.
			throw new SQLException("Could not read the group assignments of organisation " + orgId + ": " + e.getMessage(), e);
		}
	}

	// ======================= WRITING ================================================

	/** Assigns the local user group to the external user group, unless it is assigned already. */
	public void createMapping(Long userGroupId, Long extUserGroupId, Connection conn) throws SQLException, StatusException, BoException {
		UsrGrpExtGrpMap mapping = new UsrGrpExtGrpMap();
		mapping.setUserGroupId(userGroupId);
		mapping.setExtUserGroupId(extUserGroupId);
		// Inserts only when no row with this pair exists, so repeated calls leave a single row.
		if (countRows(mapping, conn) == 0) {
			upsertBo(mapping, conn);
		}
	}

	/**
	 * Same as createMapping.
	 */
	public void addMapping(Long userGroupId, Long extUserGroupId, Connection conn) throws SQLException, StatusException, BoException {
		createMapping(userGroupId, extUserGroupId, conn);
	}

	/**
	 * Same as createMapping.
	 */
	public void addAssignment(Long userGroupId, Long extUserGroupId, Connection conn) throws SQLException, StatusException, BoException {
		createMapping(userGroupId, extUserGroupId, conn);
	}

	/** Removes the assignment of the local user group to the external user group. */
	public long deleteMapping(Long extUserGroupId, Long userGroupId, Connection conn) throws SQLException, StatusException {
		UsrGrpExtGrpMap mapping = new UsrGrpExtGrpMap();
		mapping.setUserGroupId(userGroupId);
		mapping.setExtUserGroupId(extUserGroupId);
		// Returns the number of rows removed, 0 when the pair was not assigned.
		return deleteBoCount(mapping, conn);
	}

	/** Removes all assignments of the external user group. */
	public long deleteMappings(Long extUserGroupId, Connection conn) throws SQLException, StatusException {
		UsrGrpExtGrpMap mapping = new UsrGrpExtGrpMap();
		mapping.setExtUserGroupId(extUserGroupId);
		return deleteBoCount(mapping, conn);
	}

	/**
	 * Same as deleteMappings.
	 */
	public long deleteByGroupId(Long extUserGroupId, Connection conn) throws SQLException, StatusException {
		return deleteMappings(extUserGroupId, conn);
	}

	/** Removes all assignments of the local user group. */
	public long removeAssignments(Long userGroupId, Connection conn) throws SQLException, StatusException {
		UsrGrpExtGrpMap mapping = new UsrGrpExtGrpMap();
		mapping.setUserGroupId(userGroupId);
		return deleteBoCount(mapping, conn);
	}

	/**
	 * Same as removeAssignments.
	 */
	public long deleteByUserGroupId(Long userGroupId, Connection conn) throws SQLException, StatusException {
		return removeAssignments(userGroupId, conn);
	}
}
