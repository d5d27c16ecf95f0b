/*
 * Answers user-group lookups for one organisation from the server's own local user groups. Each
 * group becomes a directory group carrying the id of the generic user group that references it, if
 * any. loadForOrg builds the service and fills the genericByUserGroupId cache first; the lookups
 * refill that cache whenever they find it empty. A user name is resolved to a user id through his
 * SecSign ID, or else a PIN account, and then to the local groups of the organisation. Read
 * failures go through handle, which throws or only logs depending on stopOnError.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * The user groups of the SecSign ID server itself (table UserGroup), with the generic user groups
 * of the organisation that reference them. A user is named by his SecSign ID.
 */
public class SecSignDirectoryService extends DirectoryServicesBase {

	/** Generic user groups of the organisation that reference a local user group, by its id. */
	private final Map<Long, GenericUserGroup> genericByUserGroupId = new HashMap<>();

	public SecSignDirectoryService(DirectoryServicesBase resolver, Long orgId, SecSignSession session) {
		super(resolver, orgId, session);
	}

	/**
	 * The SecSign directory of the organisation, with the generic user groups bound to its groups.
	 */
	public static List<SecSignDirectoryService> loadForOrg(DirectoryServicesBase resolver, Connection conn, Long orgId, SecSignSession session)
			throws StatusException {
		// The directory is a single service per organisation, so the list always holds exactly
		// this one instance.
		SecSignDirectoryService service = new SecSignDirectoryService(resolver, orgId, session);
		service.loadGenericGroups(conn);
		return Collections.singletonList(service);
	}

	private void loadGenericGroups(Connection conn) throws StatusException {
		// Without an organisation the cache stays empty, so each later lookup that checks isEmpty
		// calls this method again and returns here.
		if (null == orgId) {
			return;
		}
		try {
			// Clearing and refilling under the lock means readers that take the same lock see
			// either the old map or the complete new one.
			synchronized (genericByUserGroupId) {
				genericByUserGroupId.clear();
				for (GenericUserGroup group : new GenericUserGroupBo(AppContext.getInstance(), null).findByOrgId(orgId, conn)) {
					// Only generic groups that point at a local user group are kept. If two
					// reference the same user group id, the one read later replaces the earlier.
					if (group.isUserGroupReference() && null != group.getReferenceId()) {
						genericByUserGroupId.put(group.getReferenceId(), group);
					}
				}
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the generic user groups of organisation " + orgId + ": " + e.getMessage(), e);
		}
	}

	@Override
	public UserDirectoryType getServiceType() {
		return UserDirectoryType.SECSIGNIDSERVER;
	}

	@Override
	public String getServiceName() {
		return "SecSignIDServer";
	}

	/**
	 * The directory group of a local user group, bound to the generic user group that references it.
	 */
	public DirectoryGroup toDirectoryGroup(UserGroup userGroup) {
		GenericUserGroup generic;
		synchronized (genericByUserGroupId) {
			generic = genericByUserGroupId.get(userGroup.getUserGroupId());
		}
		// Example: local group 42 referenced by generic group 7 gives a rule with id "42" and
		// generic id 7. An unreferenced group gets null.
		return new GroupAuthRule(this, String.valueOf(userGroup.getUserGroupId()), userGroup.getName(), null == generic ? null : generic.getId());
	}

	@Override
	public Long findGenericUserGroupId(DirectoryGroup group, Connection connection) throws StatusException {
		// Loads the cache on first use when the service was built without loadForOrg.
		if (genericByUserGroupId.isEmpty()) {
			loadGenericGroups(connection);
		}
		Long groupId = group.getGroupId();
		synchronized (genericByUserGroupId) {
			// The directory group's id is the local user group id, which is the key of the cache.
			GenericUserGroup generic = null == groupId ? null : genericByUserGroupId.get(groupId);
			return null == generic ? null : generic.getId();
		}
	}

	private List<UserGroup> localGroups(Connection conn) throws SQLException, StatusException {
		return new UserGroupDao2(AppContext.getInstance(), null).findByOrgIdOnly(conn, orgId);
	}

	@Override
	public Set<DirectoryGroup> findAllGroups(Connection conn, boolean stopOnError) throws StatusException {
		Set<DirectoryGroup> result = new LinkedHashSet<>();
		try {
			if (genericByUserGroupId.isEmpty()) {
				loadGenericGroups(conn);
			}
			for (UserGroup group : localGroups(conn)) {
				result.add(toDirectoryGroup(group));
			}
		}
		catch (SQLException | StatusException e) {
			// Without stopOnError the set still holds the groups collected before the failure.
			handle("Could not read the user groups of organisation " + orgId, e, stopOnError);
		}
		return result;
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByPrefix(String prefix, Connection conn, boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		for (DirectoryGroup group : findAllGroups(conn, stopOnError)) {
			// Matching ignores case, so prefix "adm" finds "Admins". A null prefix accepts every
			// group, and groups without a name are never returned.
			if (null != group.getName() && (null == prefix || group.getName().toLowerCase().startsWith(prefix.toLowerCase()))) {
				result.add(group);
			}
		}
		return result;
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByName(String groupName, Connection conn, boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		for (DirectoryGroup group : findAllGroups(conn, stopOnError)) {
			// A null groupName matches nothing, because equalsIgnoreCase(null) is false.
			if (null != group.getName() && group.getName().equalsIgnoreCase(groupName)) {
				result.add(group);
			}
		}
		return result;
	}

	/**
	 * The groups of the user named by his SecSign ID; the filter picks among them.
	 */
	private List<DirectoryGroup> groupsOfUser(String userName, Predicate<DirectoryGroup> filter, boolean stopOnFirstFound, Connection conn,
			boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		try {
			SecSignID secSignId = new SecSignIdBL(AppContext.getInstance(), null).findByUsername(userName, orgId, false, conn);
			// a user without a SecSign ID of that name may be a PIN account of the organisation
			welroren.pintan.bo.Pin pin = null != secSignId ? null : new PinAccountManager(AppContext.getInstance(), null).findPinAccount(conn, orgId, userName);
			// The user id comes from the SecSign ID when one exists; otherwise it comes from the
			// PIN account. If neither exists, the result is empty.
			Long userIdId = null != secSignId ? secSignId.getUserIdId() : null != pin ? pin.getUserIdId() : null;
			if (null == userIdId) {
				return result;
			}
			result.addAll(groupsOfUserId(userIdId, conn));
		}
		catch (SQLException | StatusException e) {
			handle("Could not read the user groups of the SecSign ID '" + userName + "'", e, stopOnError);
		}
		if (null != filter) {
			// Removing the negated filter keeps only the groups the filter accepts.
			result.removeIf(filter.negate());
		}
		if (stopOnFirstFound && result.size() > 1) {
			// Returns a copy of the first group rather than a subList view, so callers get an
			// independent list.
			return new ArrayList<>(result.subList(0, 1));
		}
		return result;
	}

	private List<DirectoryGroup> groupsOfUserId(Long userIdId, Connection conn) throws SQLException, StatusException {
		if (genericByUserGroupId.isEmpty()) {
			loadGenericGroups(conn);
		}
		List<DirectoryGroup> result = new ArrayList<>();
		for (UserGroup group : new UserGroupDao2(AppContext.getInstance(), null).findByUserIdWithOptions(userIdId, false, false, conn)) {
			// Groups of other organisations are dropped; with a null orgId every group of the user
			// is kept.
			if (null == orgId || orgId.equals(group.getOrgId())) {
				result.add(toDirectoryGroup(group));
			}
		}
		return result;
	}

	@Override
	public List<? extends DirectoryGroup> findExternalUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter,
			boolean stopOnFirstFound, Connection conn, boolean stopOnError) throws StatusException {
		// the SecSign ID server holds no groups of an outside directory
		return Collections.emptyList();
	}

	@Override
	public List<DirectoryGroup> findGenericUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter, boolean stopOnFirstFound,
			Connection conn, boolean stopOnError) throws StatusException {
		// the user's groups of this server that a generic user group stands for
		Predicate<DirectoryGroup> generic = group -> group.getGenericUserGroupId().isPresent();
		// The generic test runs before any caller filter, so the filter only sees groups that
		// already have a generic user group id.
		return groupsOfUser(userName, null == filter ? generic : generic.and(filter), stopOnFirstFound, conn, stopOnError);
	}

	@Override
	public List<DirectoryGroup> findGroupsForUserId(Long userId, Connection conn, boolean stopOnError) throws StatusException {
		try {
			return groupsOfUserId(userId, conn);
		}
		catch (SQLException | StatusException e) {
			handle("Could not read the user groups of UserID " + userId, e, stopOnError);
			// Reached only when handle logs instead of throwing, so callers get an empty list.
			return new ArrayList<>();
		}
	}

	/**
	 * The ids of the generic user groups bound to the local groups of the user.
	 */
	public List<Long> listUserGroupIds(Long userIdId, Connection conn, boolean stopOnError) throws StatusException {
		List<Long> ids = new ArrayList<>();
		for (DirectoryGroup group : findGroupsForUserId(userIdId, conn, stopOnError)) {
			// Groups that no generic user group references add nothing, so the list can be shorter
			// than the group list.
			group.getGenericUserGroupId().ifPresent(ids::add);
		}
		return ids;
	}

	@Override
	public Map<Long, Set<Long>> findMemberships(Connection conn, boolean stopOnError) {
		// local user groups are not nested
		return Collections.emptyMap();
	}

	@Override
	public boolean isMemberOfAnyGroup(String loginId, String domainName, Set<DirectoryGroup> rules, InetAddress clientIp,
			List<UserGroupIpRange> userGroupIpRanges, Connection connection, boolean stopOnError) throws StatusException {
		// Returns false right away when there are no rules, without querying the user's groups.
		if (null == rules || rules.isEmpty()) {
			return false;
		}
		for (DirectoryGroup group : groupsOfUser(loginId, null, false, connection, stopOnError)) {
			for (DirectoryGroup rule : rules) {
				// A user group counts only if its id equals a rule's id and that rule passes
				// acceptsGroup. The group must also be allowed from the client address under the
				// given IP ranges.
				if (null != group.getGroupId() && group.getGroupId().equals(rule.getGroupId()) && acceptsGroup(rule)
						&& isAllowedFrom(group.getGroupId(), clientIp, userGroupIpRanges)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<DirectoryEntry2> findGroupEntries(DirectoryGroup group, Connection connection) throws StatusException {
		List<DirectoryEntry2> entries = new ArrayList<>();
		Long groupId = group.getGroupId();
		// A group without an id cannot have its members read, so the result is empty.
		if (null == groupId) {
			return entries;
		}
		try {
			SecSignIdBL secSignIds = new SecSignIdBL(AppContext.getInstance(), null);
			// a group without members gives no user ids (null)
			for (Long userIdId : java.util.Objects.requireNonNullElse(new UserGroupDao2(AppContext.getInstance(), null).getUserIdsOfGroup(groupId, connection), new Long[0])) {
				SecSignID pattern = new SecSignID();
				pattern.setUserIdId(userIdId);
				// Every SecSign ID of a member user id yields an entry named by its user name, so
				// one user can appear several times.
				for (SecSignID secSignId : secSignIds.findByExample(pattern, connection)) {
					entries.add(new DirectoryEntry2(secSignId.getUserName(), null, null, null, null));
				}
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the members of the user group " + group + ": " + e.getMessage(), e);
		}
		return entries;
	}

	/**
	 * With stopOnError the failure is raised as a StatusException with the message prefixed;
	 * otherwise it is only logged and the caller continues with partial results.
	 */
	private static void handle(String message, Exception e, boolean stopOnError) throws StatusException {
		if (stopOnError) {
			throw new StatusException(message + ": " + e.getMessage(), e);
		}
		Logger.logException(e);
	}
}
