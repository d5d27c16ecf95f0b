/*
 * Wraps one LDAP connector as a directory service of an organisation. loadForOrg builds one scope
 * per configured connector, and each scope registers itself with its connector. Group queries
 * return raw attribute maps from the connector; toGroups or byNames turn these into LdapGroup
 * objects and attach the generic user group bound to each name through loadExternalGroupIds.
 * findGenericUserGroups and findGroupsForUserId narrow the per-user lookup in
 * findExternalUserGroups. Through handle, each failure is either rethrown as a StatusException or
 * only logged, depending on stopOnError.
 */
package seltato;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * An LDAP directory (or Active Directory) of an organisation, reached through its connector. Groups
 * the organisation named as external user groups carry the generic user group bound to them.
 */
public class LdapConnectorScope extends DirectoryServicesBase {

	private final LdapConnector connector;

	public LdapConnectorScope(DirectoryServicesBase resolver, Long orgId, LdapConnector connector, SecSignSession session) {
		super(resolver, orgId, session);
		this.connector = connector;
		// Gives the connector a back reference to this scope, so the connector points to the last
		// scope built around it.
		connector.setParentDirectory(this);
	}

	/**
	 * The LDAP directories of the organisation, one for each configured connector.
	 */
	public static List<LdapConnectorScope> loadForOrg(DirectoryServicesBase resolver, Long orgId, Connection conn, SecSignSession session)
			throws StatusException {
		List<LdapConnectorScope> result = new ArrayList<>();
		// A null organisation id yields an empty list without touching the database.
		if (null == orgId) {
			return result;
		}
		try {
			// an organisation without directory has no connector list (null)
			List<LdapConnector> connectors = new LdapDirService(AppContext.getInstance(), null).getConnectorsForOrg(orgId, conn);
			// A null connector list is treated as empty, so an organisation without a directory
			// gets an empty result and no NullPointerException.
			for (LdapConnector connector : connectors == null ? List.<LdapConnector>of() : connectors) {
				result.add(new LdapConnectorScope(resolver, orgId, connector, session));
			}
		}
		catch (SQLException e) {
			throw new StatusException("Could not read the LDAP directories of organisation " + orgId + ": " + e.getMessage(), e);
		}
		return result;
	}

	public LdapConnector getConnector() {
		return connector;
	}

	public LdapConnector getLdapConnector() {
		return connector;
	}

	/**
	 * Whether the directory serves the given use case; every directory matches when none is given.
	 */
	public boolean matchesDirectoryId(Integer useCaseId) {
		// A null use case id means no filtering at all.
		if (null == useCaseId) {
			return true;
		}
		ExtLdapDir dir = connector.getExtLdapDir();
		// Once a use case id is given, a directory with no ExtLdapDir record or no use case list
		// matches nothing.
		if (null == dir || null == dir.getUseCases()) {
			return false;
		}
		for (ExtLdapUseCase useCase : dir.getUseCases()) {
			// Compares int values instead of using equals, so a stored id of another boxed number
			// type still matches the Integer argument.
			if (null != useCase.getUseCaseId() && useCase.getUseCaseId().intValue() == useCaseId.intValue()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public UserDirectoryType getServiceType() {
		return UserDirectoryType.LDAP;
	}

	@Override
	public String getServiceName() {
		return "LDAP:" + connector.getLdapUrl();
	}

	@Override
	public String getDomainName() {
		// Prefers the configured base DN and falls back to the root domain naming context when the
		// base DN is null or empty.
		return StringUtils.isNullOrEmpty(connector.getBaseDn()) ? connector.getRootDomainNamingContext() : connector.getBaseDn();
	}

	@Override
	public String getDomainSid(String domain) {
		try {
			// A failed SID query is logged as a warning and gives null instead of an exception.
			return connector.queryObjectSidByDn(domain);
		}
		catch (StatusException e) {
			Logger.logWarning("Could not read the SID of the domain '" + domain + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Scans the entries because attribute names are matched case-insensitively. Only the first
	 * value is returned, decoded as UTF-8. For example, {"CN": ["Admins"]} with attribute "cn"
	 * gives "Admins". The result is null for a null attribute name, a missing attribute, an empty
	 * value list or a null first value.
	 */
	private static String text(Map<String, List<byte[]>> entry, String attribute) {
		if (null == attribute) {
			return null;
		}
		for (Map.Entry<String, List<byte[]>> e : entry.entrySet()) {
			if (attribute.equalsIgnoreCase(e.getKey()) && null != e.getValue() && !e.getValue().isEmpty() && null != e.getValue().get(0)) {
				return new String(e.getValue().get(0), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private List<DirectoryGroup> toGroups(List<Map<String, List<byte[]>>> entries, Connection conn) throws StatusException {
		// Reads the group bindings once per call, before the loop, rather than once per entry.
		Map<String, Long[]> bound = loadExternalGroupIds(true, connector.getExtLdapDirId(), conn);
		List<DirectoryGroup> result = new ArrayList<>();
		for (Map<String, List<byte[]>> entry : entries) {
			String name = text(entry, connector.getGroupNameAttribute());
			// Entries without the configured group name attribute are skipped.
			if (null == name) {
				continue;
			}
			// The name is looked up in lower case. Index 1 of the bound ids becomes the generic
			// user group id, which is null when the name is unbound.
			Long[] ids = bound.get(name.toLowerCase());
			result.add(new LdapGroup(this, text(entry, "distinguishedName"), name, null == ids ? null : ids[1], text(entry, connector.getObjectSidAttribute())));
		}
		return result;
	}

	private List<DirectoryGroup> byNames(List<String> names, Connection conn) throws StatusException {
		Map<String, Long[]> bound = loadExternalGroupIds(true, connector.getExtLdapDirId(), conn);
		List<DirectoryGroup> result = new ArrayList<>();
		for (String name : names) {
			Long[] ids = bound.get(name.toLowerCase());
			// Groups built from bare names carry neither a DN nor a SID, so they are identified by
			// name only.
			result.add(new LdapGroup(this, null, name, null == ids ? null : ids[1], null));
		}
		return result;
	}

	@Override
	public Set<DirectoryGroup> findAllGroups(Connection conn, boolean stopOnError) throws StatusException {
		try {
			// The LinkedHashSet keeps the query order and drops groups that are equal by
			// DirectoryGroup equality.
			return new LinkedHashSet<>(toGroups(connector.queryAllUserGroups(), conn));
		}
		catch (StatusException e) {
			handle("Could not read the groups of " + this, e, stopOnError);
			// With stopOnError false, a failed query gives an empty collection.
			return new LinkedHashSet<>();
		}
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByPrefix(String prefix, Connection conn, boolean stopOnError) throws StatusException {
		try {
			return toGroups(connector.queryUserGroupsByPrefix(prefix), conn);
		}
		catch (StatusException e) {
			handle("Could not read the groups with prefix '" + prefix + "' of " + this, e, stopOnError);
			return new ArrayList<>();
		}
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByName(String groupName, Connection conn, boolean stopOnError) throws StatusException {
		try {
			return toGroups(connector.queryUserGroupsByName(groupName), conn);
		}
		catch (StatusException e) {
			handle("Could not read the groups named '" + groupName + "' of " + this, e, stopOnError);
			return new ArrayList<>();
		}
	}

	@Override
	public List<? extends DirectoryGroup> findExternalUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter,
			boolean stopOnFirstFound, Connection conn, boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		// An empty user name, or a user the connector does not know, gives an empty list without
		// any group query.
		if (StringUtils.isNullOrEmpty(userName) || !connector.userExists(userName)) {
			return result;
		}
		// Records this scope as the user's directory before the group query, so the user is
		// recorded even if the query fails.
		setDirectoryOfUser(this, userName);
		try {
			for (DirectoryGroup group : byNames(connector.queryUserGroupsOfUser(userName), conn)) {
				// A null filter accepts every group. With stopOnFirstFound, the loop ends after
				// the first accepted group.
				if (null == filter || filter.test(group)) {
					result.add(group);
					if (stopOnFirstFound) {
						break;
					}
				}
			}
		}
		catch (StatusException e) {
			// The groups are built in full before the loop, so a logged failure leaves the result
			// empty.
			handle("Could not read the groups of the user '" + userName + "' in " + this, e, stopOnError);
		}
		return result;
	}

	@Override
	public List<DirectoryGroup> findGenericUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter, boolean stopOnFirstFound,
			Connection conn, boolean stopOnError) throws StatusException {
		// The generic-group test is applied first, and the caller's filter is added only when one
		// is given.
		Predicate<DirectoryGroup> generic = DirectoryGroup::isGenericGroup;
		return new ArrayList<>(findExternalUserGroups(userName, dn, null == filter ? generic : generic.and(filter), stopOnFirstFound, conn, stopOnError));
	}

	@Override
	public List<DirectoryGroup> findGroupsForUserId(Long userId, Connection conn, boolean stopOnError) throws StatusException {
		try {
			// The login name comes from the stored user secret and no DN is passed, so the groups
			// are found by name alone.
			String userName = new UserIdService2(AppContext.getInstance(), null).getUserSecret(userId, conn);
			return findGenericUserGroups(userName, null, null, false, conn, stopOnError);
		}
		catch (SQLException e) {
			handle("Could not read the login name of UserID " + userId, e, stopOnError);
			return new ArrayList<>();
		}
	}

	@Override
	public Map<Long, Set<Long>> findMemberships(Connection conn, boolean stopOnError) {
		// nested LDAP groups are resolved by the connector when the groups of a user are queried
		return Collections.emptyMap();
	}

	@Override
	public boolean isMemberOfAnyGroup(String loginId, String domainName, Set<DirectoryGroup> rules, InetAddress clientIp,
			List<UserGroupIpRange> userGroupIpRanges, Connection connection, boolean stopOnError) throws StatusException {
		// Null or empty rules, or an empty login, give false without contacting the server.
		if (null == rules || rules.isEmpty() || StringUtils.isNullOrEmpty(loginId)) {
			return false;
		}
		List<String> names = new ArrayList<>();
		for (DirectoryGroup rule : rules) {
			// A rule is kept only if this service accepts it, it has a name, and its group id is
			// allowed from the client address under the given IP ranges.
			if (acceptsGroup(rule) && null != rule.getName() && isAllowedFrom(rule.getGroupId(), clientIp, userGroupIpRanges)) {
				names.add(rule.getName());
			}
		}
		// No usable rule means false without a server query.
		if (names.isEmpty()) {
			return false;
		}
		try {
			// All remaining names are checked in one connector call.
			return connector.isUserInGroup(loginId, domainName, names.toArray(new String[0]));
		}
		catch (StatusException | java.text.ParseException e) {
			handle("Could not check the groups of the user '" + loginId + "' in " + this, e, stopOnError);
			return false;
		}
	}

	@Override
	public List<DirectoryEntry2> findGroupEntries(DirectoryGroup group, Connection connection) throws StatusException {
		List<DirectoryEntry2> entries = new ArrayList<>();
		// Users are queried by group name, not by DN. Attributes a user lacks become null fields,
		// and a StatusException here propagates unhandled.
		for (Map<String, List<byte[]>> user : connector.queryUsersInGroup(group.getName())) {
			entries.add(new DirectoryEntry2(text(user, connector.getUserNameAttribute()), text(user, connector.getFirstNameAttribute()),
					text(user, connector.getLastNameAttribute()), text(user, connector.getTitleAttribute()), text(user, connector.getMailAttribute())));
		}
		return entries;
	}

	/**
	 * Either rethrows with the context message prepended or logs only the exception itself, so the
	 * message is lost when stopOnError is false.
	 */
	private static void handle(String message, Exception e, boolean stopOnError) throws StatusException {
		if (stopOnError) {
			throw new StatusException(message + ": " + e.getMessage(), e);
		}
		Logger.logException(e);
	}
}
