/*
 * Gives a directory view for group checks in which the groups come from the database and
 * membership is asked from the Azure AD. loadForOrg makes one instance per active OIDC provider
 * whose Graph API flag is set. Group lookups read the provider's external user groups and pair
 * each one with the generic user group that references it. Membership is checked per group through
 * ExtUserGroupService. On a SQL or status error, stopOnError decides through handle() whether a
 * StatusException is thrown or the error is logged and an empty or partial result is returned.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * An Azure AD reached over an OIDC identity provider of the organisation that uses the Graph API.
 * Its groups are the external user groups the organisation named for that provider; membership is
 * asked from the Azure AD.
 */
public class AzureAdDirectoryService extends DirectoryServicesBase {

	private final OidcIdentityProv oidcProvider;

	public AzureAdDirectoryService(DirectoryServicesBase resolver, Long orgId, OidcIdentityProv oidcProvider, SecSignSession session) {
		super(resolver, orgId, session);
		this.oidcProvider = oidcProvider;
	}

	/**
	 * The Azure AD directories of the organisation: one for each active OIDC provider that uses the
	 * Graph API.
	 */
	public static List<AzureAdDirectoryService> loadForOrg(DirectoryServicesBase resolver, Connection conn, Long orgId, SecSignSession session)
			throws StatusException {
		List<AzureAdDirectoryService> result = new ArrayList<>();
		// A null organisation gives an empty list without querying the database.
		if (null == orgId) {
			return result;
		}
		try {
			for (OidcIdentityProv provider : new OidcIdentityProvDao(AppContext.getInstance(), null).listActiveProviders(orgId, conn)) {
				// Only providers whose Graph API flag is set get a directory; the others are
				// skipped.
				if (BooleanUtils.isTrue(provider.getUseGraphApi())) {
					result.add(new AzureAdDirectoryService(resolver, orgId, provider, session));
				}
			}
		}
		catch (SQLException e) {
			// The SQLException is wrapped together with the organisation id, so the caller sees
			// only StatusException.
			throw new StatusException("Could not read the OIDC providers of organisation " + orgId + ": " + e.getMessage(), e);
		}
		return result;
	}

	public OidcIdentityProv getOidcProvider() {
		return oidcProvider;
	}

	/**
	 * An access token of the application registered at the provider (client credentials grant),
	 * for the scope configured at the provider.
	 */
	public String getAccessToken() throws StatusException {
		AppContext context = AppContext.getInstance();
		// The client credentials grant acts for the registered application, not for a user, so no
		// user auth context is given. The client id, secret and scope all come from the provider
		// record, and the scope is passed again to the request call.
		TokenRequest tokenRequest = new TokenRequest(oidcProvider.getTokenUrl(), context.getTlsSessionCache(), (AuthContext2) null,
				oidcProvider.getClientId(), oidcProvider.getClientSecret(), oidcProvider.getAuthScope(), null,
				context.getServerOptions().isUseJdkUrlConnection());
		try {
			return tokenRequest.requestClientCredentialsToken(oidcProvider.getAuthScope());
		}
		catch (java.text.ParseException | java.io.IOException e) {
			throw new StatusException("Could not get an access token from " + oidcProvider.getTokenUrl() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public UserDirectoryType getServiceType() {
		return UserDirectoryType.AZUREAD;
	}

	@Override
	public String getServiceName() {
		return "AzureAD:" + oidcProvider.getName();
	}

	private ExtUserGroupService extGroups() {
		return new ExtUserGroupService(AppContext.getInstance(), null);
	}

	/** The external user groups of the provider, with the generic user groups bound to them. */
	private List<OidcGroup> loadGroups(Connection conn) throws SQLException, StatusException {
		List<OidcGroup> result = new ArrayList<>();
		// Maps an external group id to the id of the generic user group that references it. If two
		// generic groups reference the same external group, the one read last wins.
		java.util.Map<Long, Long> genericByExtId = new java.util.HashMap<>();
		for (GenericUserGroup generic : new GenericUserGroupBo(AppContext.getInstance(), null).findByOrgId(orgId, conn)) {
			if (generic.isExternalGroupReference() && null != generic.getReferenceId()) {
				genericByExtId.put(generic.getReferenceId(), generic.getId());
			}
		}
		for (ExtUserGroup extGroup : extGroups().getOidcGroups(oidcProvider.getId(), conn)) {
			// The display name falls back to getGroupName() when getName() is null.
			String name = null != extGroup.getName() ? extGroup.getName() : extGroup.getGroupName();
			// The generic group id is null when no generic group references this external group.
			result.add(new OidcGroup(this, null, name, genericByExtId.get(extGroup.getId()), extGroup.getId()));
		}
		return result;
	}

	@Override
	public Set<DirectoryGroup> findAllGroups(Connection conn, boolean stopOnError) throws StatusException {
		try {
			// LinkedHashSet keeps the load order and merges groups that are equal.
			return new LinkedHashSet<>(loadGroups(conn));
		}
		catch (SQLException | StatusException e) {
			// When stopOnError is false, a failure yields an empty set, so callers see no groups
			// instead of an error.
			handle("Could not read the groups of " + this, e, stopOnError);
			return new LinkedHashSet<>();
		}
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByPrefix(String prefix, Connection conn, boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		for (DirectoryGroup group : findAllGroups(conn, stopOnError)) {
			// The match ignores case, a null prefix matches every named group, and groups with a
			// null name never match.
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
			// equalsIgnoreCase returns false for a null groupName, so a null name gives an empty
			// list.
			if (null != group.getName() && group.getName().equalsIgnoreCase(groupName)) {
				result.add(group);
			}
		}
		return result;
	}

	/** Whether the Azure AD reports the user as a member of the group. */
	private boolean isMember(String userName, DirectoryGroup group, Connection conn) throws StatusException, SQLException {
		// Only an OidcGroup that carries an external group id can have members here; any other
		// group returns false.
		if (!(group instanceof OidcGroup) || null == ((OidcGroup) group).getExtUserGroupId()) {
			return false;
		}
		// The external group is read again by id on each check, and a group that no longer exists
		// counts as no membership.
		ExtUserGroup extGroup = (ExtUserGroup) extGroups().findById(((OidcGroup) group).getExtUserGroupId(), conn);
		return null != extGroup && extGroups().isMemberOfGroup(userName, extGroup, orgId, conn);
	}

	@Override
	public List<? extends DirectoryGroup> findExternalUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter,
			boolean stopOnFirstFound, Connection conn, boolean stopOnError) throws StatusException {
		List<DirectoryGroup> result = new ArrayList<>();
		// A null or empty user name returns an empty list before any database access.
		if (StringUtils.isNullOrEmpty(userName)) {
			return result;
		}
		try {
			for (DirectoryGroup group : loadGroups(conn)) {
				// The filter is tested first, so groups it rejects never reach the membership
				// lookup.
				if ((null == filter || filter.test(group)) && isMember(userName, group, conn)) {
					result.add(group);
					if (stopOnFirstFound) {
						break;
					}
				}
			}
		}
		catch (SQLException | StatusException e) {
			// When stopOnError is false, the groups found before the error are still returned.
			handle("Could not read the groups of the user '" + userName + "' in " + this, e, stopOnError);
		}
		return result;
	}

	@Override
	public List<DirectoryGroup> findGenericUserGroups(String userName, String dn, Predicate<DirectoryGroup> filter, boolean stopOnFirstFound,
			Connection conn, boolean stopOnError) throws StatusException {
		// The caller's filter is added to the generic-group test, so only groups bound to a
		// generic user group are returned.
		Predicate<DirectoryGroup> generic = DirectoryGroup::isGenericGroup;
		return new ArrayList<>(findExternalUserGroups(userName, dn, null == filter ? generic : generic.and(filter), stopOnFirstFound, conn, stopOnError));
	}

	@Override
	public List<DirectoryGroup> findGroupsForUserId(Long userId, Connection conn, boolean stopOnError) throws StatusException {
		try {
			// The value from getUserSecret is used as the user name for the membership checks.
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
		// the external user groups of a provider are not nested
		return Collections.emptyMap();
	}

	@Override
	public boolean isMemberOfAnyGroup(String loginId, String domainName, Set<DirectoryGroup> rules, InetAddress clientIp,
			List<UserGroupIpRange> userGroupIpRanges, Connection connection, boolean stopOnError) throws StatusException {
		// Null rules or an empty login id return false without any lookup.
		if (null == rules || StringUtils.isNullOrEmpty(loginId)) {
			return false;
		}
		try {
			for (DirectoryGroup rule : rules) {
				// The conditions are checked in this order: the group must be accepted, then the
				// client IP must be allowed, and only then is membership looked up; the first rule
				// that passes all three ends the loop.
				if (acceptsGroup(rule) && isAllowedFrom(rule.getGroupId(), clientIp, userGroupIpRanges) && isMember(loginId, rule, connection)) {
					return true;
				}
			}
		}
		catch (SQLException | StatusException e) {
			handle("Could not check the groups of the user '" + loginId + "' in " + this, e, stopOnError);
		}
		return false;
	}

	/**
	 * With stopOnError the error is rethrown as a StatusException carrying the message. Otherwise
	 * it is only logged, and the caller returns its empty or partial result.
	 */
	private static void handle(String message, Exception e, boolean stopOnError) throws StatusException {
		if (stopOnError) {
			throw new StatusException(message + ": " + e.getMessage(), e);
		}
		Logger.logException(e);
	}
}
