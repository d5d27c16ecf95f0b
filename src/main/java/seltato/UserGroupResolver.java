package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenGrpHierarchy;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Resolve a list of {@link DirectoryService}s that are registered inside an organisation.
 *
 * @see #rebuildHierarchy(Connection, boolean)
 */
public class UserGroupResolver extends DirectoryServicesBase {

	/**
	 * All directory services that belong to the same organisation.
	 */
	private List<DirectoryService> directoryServices;

	/**
	 * Directory services selected for queries (clones of entries of {@link #directoryServices}).
	 */
	private List<DirectoryService> selectedServices;

	/**
	 * All user groups that grant access to a data process, mapped to their request name (key=request). A data process is only
	 * granted access IF a user belongs to at least one group from the dataProcessToGrantingGroupMap-List for the given
	 * dataProcess right that is requested.
	 *
	 * @see #rebuildHierarchy(Connection, boolean)
	 */
	private Map<String, Set<DirectoryGroup>> dataProcessToGrantingGroups;

	/**
	 * Maps groups by their local ID to the corresponding group.
	 */
	Map<Long, DirectoryGroup> groupsById;

	// Maps the windows internal SID (S-1-5-21-xxxxxxxxxx-xxxxxx) to the corresponding directory service object.
	private Map<String, DirectoryService> servicesBySid;

	// Maps the LDAP domain name ("dc=subdomain,dc=example,dc=com") to the corresponding directory service object.
	private Map<String, DirectoryService> servicesByDomain;

	// Maps the e-mail address domain ("example.org") to the corresponding directory service object,
	// for which this domain is the default domain.
	private Map<String, DirectoryService> servicesByEmailDomain;

	/** If false, the first query selects all services. */
	private boolean initialized;

	/**
	 * Create the user group resolver for an organisation.
	 */
	public static UserGroupResolver forOrg(final Long orgId, final Connection conn) throws StatusException {
		return new UserGroupResolver(null, orgId).loadServices(conn);
	}

	/**
	 * Find the user group resolver for the organisation currently stored in the context.
	 */
	public static UserGroupResolver fromCache(final SecSignSession context, final Long orgId) {
		// The cached resolver is cloned so that setting a context and selecting services never
		// changes the shared cached instance.
		final UserGroupResolver userGroupResolver = AppContext.getInstance().getCachedResolver(orgId).clone();
		userGroupResolver.setContext(context);
		userGroupResolver.propagateContext();

		return userGroupResolver;
	}

	/**
	 * The resolver of the organisation bound to the given session (the cached one, copied).
	 */
	public static UserGroupResolver forSession(final SecSignSession session, final Long orgId) {
		return fromCache(session, orgId);
	}

	public static UserGroupResolver fromSession(final SecSignSession session, final Long orgId) {
		return fromCache(session, orgId);
	}

	public static UserGroupResolver forAccess(final SecSignSession session, final Long orgId) {
		return fromCache(session, orgId);
	}

	public static UserGroupResolver create(final SecSignSession session, final Long orgId) {
		return fromCache(session, orgId);
	}

	public static UserGroupResolver forOrg(final SecSignSession session, final Long orgId) {
		return fromCache(session, orgId);
	}

	/**
	 * Adds the directories of the given type to the selection; for LDAP only those of the given use
	 * case.
	 */
	public UserGroupResolver selectByTypeAndId(UserDirectoryType type, int useCaseId) {
		return this.selectByType(type, Integer.valueOf(useCaseId));
	}

	/** Adds all directories of the given type to the selection. */
	public UserGroupResolver selectAnyByType(UserDirectoryType type) {
		return this.selectByType(type, null);
	}

	/**
	 * The selected LDAP directory of the given directory id, or null.
	 */
	public LdapConnectorScope selectById(final Long extLdapDirId) {
		for (final DirectoryService service : this.getSelectedServices()) {
			if (service instanceof LdapConnectorScope && ((LdapConnectorScope) service).getConnector().getExtLdapDirId().equals(extLdapDirId))
				return (LdapConnectorScope) service;
		}
		return null;
	}

	/** The directory of the SecSign ID server of the organisation. */
	public SecSignDirectoryService getUserDirectory() {
		return getSecSignService();
	}

	/** The groups of the selected directories the user belongs to. */
	public List<? extends DirectoryGroup> findExternalUserGroups(final String userName, final String dn, final Connection conn, final boolean stopOnError) throws StatusException {
		return findExternalUserGroups(userName, dn, null, false, conn, stopOnError);
	}

	public List<? extends DirectoryGroup> findExternalGroups(final String userName, final String dn, final Connection conn, final boolean stopOnError) throws StatusException {
		return findExternalUserGroups(userName, dn, null, false, conn, stopOnError);
	}

	public List<? extends DirectoryGroup> findGroupsOfUser(final String userName, final String dn, final Connection conn, final boolean stopOnError) throws StatusException {
		return findExternalUserGroups(userName, dn, null, false, conn, stopOnError);
	}

	/** Same as {@link #findGroupsForUserId(Long, Connection, boolean)}. */
	public List<DirectoryGroup> findGroupsOfUser(final Long userId, final Connection conn, final boolean stopOnError) throws StatusException {
		return findGroupsForUserId(userId, conn, stopOnError);
	}

	/** The groups of the selected directories the user belongs to that are bound to generic user groups. */
	public List<DirectoryGroup> findMappedGroups(final String userName, final String dn, final Connection conn, final boolean stopOnError) throws StatusException {
		return findGenericUserGroups(userName, dn, null, false, conn, stopOnError);
	}

	public List<DirectoryGroup> findMappedUserGroups(final String userName, final String dn, final Connection conn, final boolean stopOnError) throws StatusException {
		return findGenericUserGroups(userName, dn, null, false, conn, stopOnError);
	}

	/** The ids of the generic user groups the user belongs to in the selected directories. */
	public List<Long> listUserGroupIds(final Long userId, final Connection conn, final boolean stopOnError) throws StatusException {
		final List<Long> ids = new ArrayList<>();
		for (final DirectoryGroup group : findGroupsForUserId(userId, conn, stopOnError)) {
			if (group.getGenericUserGroupId().isPresent() && !ids.contains(group.getGenericUserGroupId().get()))
				ids.add(group.getGenericUserGroupId().get());
		}
		return ids;
	}

	public List<Long> findMemberships(final Long userId, final Connection conn, final boolean stopOnError) throws StatusException {
		return listUserGroupIds(userId, conn, stopOnError);
	}

	private UserGroupResolver(SecSignSession context, Long orgId) {
		super(null, orgId, context);
		resolver = this;

		this.directoryServices = new ArrayList<DirectoryService>();
		this.selectedServices = new ArrayList<DirectoryService>();
		this.dataProcessToGrantingGroups = new HashMap<String, Set<DirectoryGroup>>();
		this.groupsById = new HashMap<Long, DirectoryGroup>();

		this.servicesBySid = new HashMap<String, DirectoryService>();
		this.servicesByDomain = new HashMap<String, DirectoryService>();
		this.servicesByEmailDomain = new HashMap<String, DirectoryService>();
	}

	/**
	 * Add all used directory services (e.g. <code>SecSignDirectoryService</code>) of a certain type to the list of
	 * <i>selected</i> services.
	 * @see #selectAll()
	 */
	public UserGroupResolver selectByType(UserDirectoryType type) {
		return this.selectByType(type, null);
	}

	/**
	 * Add all used directory services (e.g. <code>SecSignDirectoryService</code>) of a certain type to the list of
	 * <i>selected</i> services.
	 * @see #selectAll()
	 */
	public UserGroupResolver selectByType(UserDirectoryType type, Integer dirId) {
		// Repeated calls add to the selection instead of replacing it. This differs from
		// selectAll, which replaces it.
		for (DirectoryService service : this.directoryServices) {
			if (selectedServices.contains(service))
				continue;
			if (!BooleanUtils.equalsNullSafe(service.getServiceType(), type))
				continue;

			// If an LDAP connector is of the right type, but has the wrong directory ID, we do NOT want to use it.
			boolean serviceIsOk;
			// Services of type LDAP are cast to LdapConnectorScope, so every LDAP-type service
			// must be one.
			if (BooleanUtils.equalsNullSafe(service.getServiceType(), UserDirectoryType.LDAP))
				serviceIsOk = ((LdapConnectorScope) service).matchesDirectoryId(dirId);

			else
				serviceIsOk = true;

			if (serviceIsOk)
				selectedServices.add(service.clone());
		}
		// The selection counts as initialized even when nothing matched. getSelectedServices then
		// does not fall back to selectAll, and every query runs over no services.
		initialized = true;
		propagateContext();
		return this;
	}

	/**
	 * Add all used directory services (e.g. <code>SecSignDirectoryService</code>) to the list of <i>selected</i> services.
	 * Use this if you want to find all groups in all user services that are present.
	 * @see #selectByType(UserDirectoryType, Integer)
	 */
	public UserGroupResolver selectAll() {
		this.selectedServices = directoryServices.stream().map(directoryService -> directoryService.clone())
				.collect(Collectors.toList());
		initialized = true;
		propagateContext();
		return this;
	}

	/** Same as {@link #selectAll()}: the groups of all user services of the organisation. */
	public UserGroupResolver getGroupDirectory() {
		return selectAll();
	}

	/** Same as {@link #findAllGroups(Connection, boolean)}. */
	public Set<DirectoryGroup> loadGroups(final Connection conn, final boolean stopOnError) throws StatusException {
		return findAllGroups(conn, stopOnError);
	}

	@Override
	public DirectoryService getServiceBySid(String sid) {
		return servicesBySid.get(sid);
	}

	@Override
	public DirectoryService getServiceForDn(String dn) {
		// The map keys are normalized with the same method in loadServices, so lookups must
		// normalize too.
		String domain = LdapConnector.normalizeDn(dn);

		DirectoryService service;
		// The DN is cut from the left, one component at a time, until a registered domain matches.
		// Example: "cn=alice,ou=staff,dc=example,dc=com" tries "ou=staff,dc=example,dc=com" next,
		// then "dc=example,dc=com". So the most specific registered domain wins.
		while (true) {
			service = servicesByDomain.get(domain);
			if (null != service) {
				Logger.logVerbose("Will use the directory service of domain '" + domain + "' for queries regarding the DN '" + dn + "'.");
				return service;
			}

			final int indexOfComma = domain.indexOf(',');
			if (0 > indexOfComma)
				return null;
			// A trailing comma would leave an empty string to look up, so the search stops there
			// instead.
			if (indexOfComma + 1 >= domain.length())
				return null;

			domain = domain.substring(indexOfComma + 1);
		}
	}

	/**
	 * Extract the domain name (everything after the '@') from the given e-mail address.
	 * @return Domain name. null if 'email' could not be deconstructed into a local part and domain.
	 */
	private static String extractEmailDomain(String email) {
		if (null == email)
			return null;

		// Check that the e-mail address contains at least one '@'
		final int indexOfAtSign = email.indexOf('@');
		if (0 > indexOfAtSign) {
			Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain an '@'.");
			return null;
		}

		// Check that the e-mail address actually has anything after the '@'
		if (indexOfAtSign+1 >= email.length()) {
			Logger.logWarning("Cannot look up a directory service for the alleged e-mail address '" + email + "' since it does not contain anything after the '@'.");
			return null;
		}

		return email.substring(indexOfAtSign+1);
	}

	@Override
	public List<DirectoryService> getServicesForEmail(final String email) {
		final String emailDomain = extractEmailDomain(email);
		if (null == emailDomain)
			return Collections.emptyList();

		final List<DirectoryService> result = new ArrayList<>();

		// Look for a directory service that has been registered as the primary directory service for the given domain.
		final DirectoryService emailDomainService = this.servicesByEmailDomain.get(emailDomain);
		if (null != emailDomainService) {
			Logger.logVerbose("Will try the directory service '" + emailDomainService + "' to look up users in the e-mail domain '" + emailDomain + "' first.");
			result.add(emailDomainService);
		}

		// Then add all directory services known by domain that are not in the list yet.
		for (final DirectoryService directoryService : this.servicesByDomain.values()) {
			if (!result.contains(directoryService))
				result.add(directoryService);
		}

		return result;
	}

	@Override
	public void mapEmailDomainService(final DirectoryService service, final String email) {
		final String emailDomain = extractEmailDomain(email);
		if (null == emailDomain)
			return;

		// A later mapping for the same e-mail domain replaces the earlier one. Lookups match
		// domains case-sensitively.
		this.servicesByEmailDomain.put(emailDomain, service);
	}

	public LdapConnectorScope findLdapService(final Long extLdapDirId2) {
		for (final DirectoryService service : this.directoryServices) {
			if (!(service instanceof LdapConnectorScope))
				continue;

			final LdapConnectorScope ldapConnectorScope = (LdapConnectorScope) service;

			// Long.equals compares values, so IDs outside the boxed cache range (-128 to 127)
			// still match.
			if (ldapConnectorScope.getConnector().getExtLdapDirId().equals(extLdapDirId2))
				return ldapConnectorScope;
		}

		return null;
	}

	public AzureAdDirectoryService findOidcService(final Long oidcId) {
		for (final DirectoryService service : this.directoryServices) {
			if (!(service instanceof AzureAdDirectoryService))
				continue;

			final AzureAdDirectoryService adDirectoryService = (AzureAdDirectoryService) service;

			if (adDirectoryService.getOidcProvider().getId().equals(oidcId))
				return adDirectoryService;
		}

		return null;
	}

	private final UserGroupResolver loadServices(final Connection conn) throws StatusException {
		// The load order (SecSign, Azure AD, LDAP) becomes the order of directoryServices. That is
		// the query order, which decides the result when stopOnFirstFound is set.
		this.directoryServices.addAll(SecSignDirectoryService.loadForOrg(this, conn, orgId, getContext()));
		this.directoryServices.addAll(AzureAdDirectoryService.loadForOrg(this, conn, orgId, getContext()));
		this.directoryServices.addAll(LdapConnectorScope.loadForOrg(this, orgId, conn, getContext()));

		// Fill the Maps servicesByDomain and servicesBySid
		for (final DirectoryService service : this.directoryServices) {
			final String domain = service.getDomainName();

			// Only services with a domain are indexed by domain and SID.
			if (null != domain) {
				// A later service with the same normalized domain replaces an earlier one in the
				// map.
				this.servicesByDomain.put(LdapConnector.normalizeDn(domain), service);

				final String sid = service.getDomainSid(domain);
				if (null == sid) {
					Logger.logError("Could not find the SID of the default domain '" + domain + "'.");
					// A service without a SID stays indexed by domain; only the SID entry is
					// skipped.
					continue;
				}

				Logger.logInfo("The Windows SID of the domain '" + domain + "' is " + sid + ".");
				this.servicesBySid.put(sid, service);
			}
		}

		return this;
	}

	private final void propagateContext() {
		// Only selected services get the context. A null context leaves their existing contexts
		// unchanged.
		if (this.getContext() != null) {
			for (final DirectoryService service : this.selectedServices)
				service.setContext(this.getContext());
		}
	}

	@Override
	public UserGroupResolver clone() {
		UserGroupResolver copy = new UserGroupResolver(this.getContext(), this.getOrganisationId());

		// The clone shares the DirectoryService objects with the original list, but its selection
		// is empty and uninitialized, so its first query selects clones of all services.
		copy.directoryServices = new ArrayList<DirectoryService>(directoryServices);
		copy.selectedServices = new ArrayList<DirectoryService>();

		// These are shallow copies: the Set values and DirectoryGroup objects are shared with the
		// original. Clearing the maps in a clone's rebuild does not touch the original's maps.
		copy.dataProcessToGrantingGroups = new HashMap<String, Set<DirectoryGroup>>(dataProcessToGrantingGroups);
		copy.groupsById = new HashMap<Long, DirectoryGroup>(groupsById);

		copy.servicesBySid = new HashMap<String, DirectoryService>(servicesBySid);
		copy.servicesByDomain = new HashMap<String, DirectoryService>(servicesByDomain);
		copy.servicesByEmailDomain = new HashMap<String, DirectoryService>(servicesByEmailDomain);

		return copy;
	}

	/**
	 * Method expects a list of group IDs and returns, for each known group, the set of the group and all of its
	 * sub-groups. Unknown IDs are skipped.
	 */
	public Map<Long, Set<DirectoryGroup>> getGroupSetsByIds(final List<Long> groupIds) {
		final Map<Long, Set<DirectoryGroup>> result = new HashMap<Long, Set<DirectoryGroup>>();

		for (final Long groupId : groupIds) {
			final DirectoryGroup group = this.groupsById.get(groupId);
			if (group == null)
				continue;
			result.put(groupId, collectSubGroups(group));
		}

		return result;
	}

	/**
	 * Get the {@link DirectoryGroup} instance for a {@link GenericUserGroup}.
	 * These instances will be reused, hence we cache them to reduce the number of instances we create.
	 */
	public DirectoryGroup getGenericUserGroup(final Long userGroupId, final Connection conn, final boolean stopOnError) throws StatusException {
			final GenericUserGroup genericUserGroup;
			try {
				genericUserGroup = new GenericUserGroupBo(AppContext.getInstance(), null).findById(userGroupId, conn);

				return resolveGenericUserGroup(genericUserGroup, conn, stopOnError);

			} catch (StatusException | SQLException e) {
				// With stopOnError false, every failure is logged and null is returned, so callers
				// must handle null.
				final String errorMsg = "Could not get details of the generic user group " + userGroupId + ": " + e.getMessage();
				if (stopOnError)
					throw new StatusException(errorMsg, e);
				else
					Logger.logException(e);

				return null;
			}
	}

	/**
	 * Resolve the directory group of a generic user group. Results are cached.
	 * @return {@code null} if no directory group could be resolved and stopOnError is {@code false}.
	 */
	public DirectoryGroup resolveGenericUserGroup(final GenericUserGroup genericUserGroup, final Connection conn, final boolean stopOnError) throws StatusException {
		final String cacheKey = "DirectoryServices::forGenericUserGroupId=" + genericUserGroup.getId();

		final Cache<String, DirectoryGroup> cache = this.getUserGroupCache();
		final Optional<DirectoryGroup> cached = cache.find(cacheKey);
		if (cached.isPresent())
			return cached.get();

		DirectoryGroup directoryGroup = null;
		try {

			// If both reference flags are set, the external group replaces the SecSign group. If
			// neither is set, or no external group is found, null is cached.
			if (genericUserGroup.isUserGroupReference()) {
				final SecSignDirectoryService secSignService = new SecSignDirectoryService(this, orgId, session);

				directoryGroup = new GroupAuthRule(secSignService, genericUserGroup.getReferenceId().toString(), genericUserGroup.getName(), genericUserGroup.getId());
			}

			if (genericUserGroup.isExternalGroupReference()) {
				final ExtUserGroupService extUserGroupDao = new ExtUserGroupService(AppContext.getInstance(), null);
				final ExtUserGroup extUserGroup = (ExtUserGroup) extUserGroupDao.findById(genericUserGroup.getReferenceId(), conn);
				if (null == extUserGroup) {
					Logger.logWarning("No external user group could be found for referenceid " + genericUserGroup.getReferenceId() + " in generic user group " + genericUserGroup);
				} else if (extUserGroup.isLdap()) {
					final LdapDirService extLdapDirMapper = new LdapDirService(AppContext.getInstance(), null);
					final LdapConnector ldapConnector = extLdapDirMapper.getConnector(extUserGroup.getDirectoryId(), orgId, conn);
					final LdapConnectorScope ldapConnectorScope = new LdapConnectorScope(this, orgId, ldapConnector, session);

					directoryGroup = new LdapGroup(ldapConnectorScope, null, extUserGroup.getName(), genericUserGroup.getId(), null);
				} else if (extUserGroup.isOidc()) {
					// An external_user_group for OIDC. Find the corresponding OIDC provider
					final OidcIdentityProvDao identityProviderDao = new OidcIdentityProvDao(AppContext.getInstance(), null);
					final OidcIdentityProv oidcIdentityProv = identityProviderDao.findProviderByIdAndOrg(extUserGroup.getDirectoryId(), orgId, conn);
					final AzureAdDirectoryService azureAdDirectoryService = new AzureAdDirectoryService(this, orgId, oidcIdentityProv, session);

					directoryGroup = new OidcGroup(azureAdDirectoryService, null, extUserGroup.getName(), genericUserGroup.getId(), extUserGroup.getId());
				}
			}

		} catch (StatusException | SQLException e) {
			final String errorMsg = "Could not get details of the generic user group " + genericUserGroup.getId() + ": " + e.getMessage();
			if (stopOnError)
				throw new StatusException(errorMsg, e);
			else
				Logger.logException(e);
		}

		// Cache also negative results.
		return cache.put(cacheKey, directoryGroup, TimeUnit.MINUTES.toMillis(30));
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByPrefix(final String prefix, final Connection conn, final boolean stopOnError) throws StatusException {
		final List<DirectoryGroup> retList = new ArrayList<DirectoryGroup>();

		final List<DirectoryService> allServices = this.getSelectedServices();

		final Cache<String, SerializableGroupList> cache = this.getUserGroupListCache();
		for (DirectoryService service : allServices) {
			// Lookup the DirectoryGroups from e.g. AzureAD, LDAP or SecSignIDServer the first time they are needed.
			final String cacheKey = service.buildCacheKey("DirectoryServices::getAllGroupsWithNamePrefix", prefix);
			final Optional<SerializableGroupList> cached = cache.find(cacheKey);
			if (cached.isPresent())
				retList.addAll(cached.get());

			else {
				try {
					final List<DirectoryGroup> partialList = service.findAllGroupsByPrefix(prefix, conn, stopOnError);
					retList.addAll(partialList);

					cache.put(cacheKey, SerializableGroupList.from(partialList), TimeUnit.MINUTES.toMillis(30));

				} catch (StatusException e) {
					final String errorMsg = "Could not query all directory services for user groups with prefix '" + prefix + "': " + e.getMessage();
					if (stopOnError)
						throw new StatusException(errorMsg, e);
					else
						Logger.logException(e);
				}
			}
		}

		return retList;
	}

	@Override
	public List<DirectoryGroup> findAllGroupsByName(final String groupName, final Connection conn, final boolean stopOnError) throws StatusException {
		final List<DirectoryGroup> retList = new ArrayList<DirectoryGroup>();

		final List<DirectoryService> allServices = this.getSelectedServices();

		final Cache<String, SerializableGroupList> cache = this.getUserGroupListCache();
		for (DirectoryService service : allServices) {
			// Lookup the groups in any configured AzureAD, LDAP or SecSignIDServer.
			// If the groups have been searched before, reuse the previous result.
			final String cacheKey = service.buildCacheKey("DirectoryServices::getAllGroupsWithName", groupName);
			final Optional<SerializableGroupList> cached = cache.find(cacheKey);
			if (cached.isPresent())
				retList.addAll(cached.get());
			else {
				try {
					final List<DirectoryGroup> partialList = service.findAllGroupsByName(groupName, conn, stopOnError);

					retList.addAll(partialList);
					cache.put(cacheKey, SerializableGroupList.from(partialList), TimeUnit.MINUTES.toMillis(30));
				} catch (StatusException e) {
					final String errorMsg = "Could not query all directory services for user groups with name '" + groupName + "': " + e.getMessage();
					if (stopOnError)
						throw new StatusException(errorMsg, e);
					else
						Logger.logException(e);
				}
			}
		}

		return retList;
	}

	@Override
	public @NotNull List<? extends DirectoryGroup> findExternalUserGroups(final String userName, final String dn, final Predicate<DirectoryGroup> filter, final boolean stopOnFirstFound, final Connection conn, final boolean stopOnError) throws StatusException {
		Logger.logVerbose("Finding external user groups for user '" + userName + "' with DN '" + dn + "' and group predicate " + filter + ", stopOnFirstMatch=" + stopOnFirstFound + ".");
		final Cache<String, SerializableGroupList> cache = this.getUserGroupListCache();
		final List<DirectoryGroup> retList = new ArrayList<>();

		// Get the list of directory services in order in which they should be queried.
		final List<DirectoryService> directoryServices = this.getSelectedServices();

		for (final DirectoryService service : directoryServices) {
			Logger.logVerbose("Finding user groups in directory service " + service);

			try {
				// Lookup the groups the users belongs to.
				// If we know the groups of this user, reuse them (otherwise query 'service'), but only if the
				// caller did not ask us to stop at the first group match.
				// Do NOT use the cache if a filter has been given. We do not want previously-cached results
				// to affect the outcome if the caller has added any new restrictions, e.g. a group prefix or name.
				final String cacheKey = service.buildCacheKey("DirectoryServices::getAllExternalUserGroupsForUserName", userName);
				if (!stopOnFirstFound && filter == null) {
					final Optional<SerializableGroupList> cached = cache.find(cacheKey);
					if (cached.isPresent()) {
						retList.addAll(cached.get());
						continue;
					}
				}

				final List<? extends DirectoryGroup> partialList = service.findExternalUserGroups(userName, dn, filter, stopOnFirstFound, conn, stopOnError);

				retList.addAll(partialList);
				// The loop breaks before caching, so first-match results are never stored. The
				// result then holds only groups from services up to and including the first one
				// with a hit.
				if (stopOnFirstFound && !partialList.isEmpty())
					break;

				// Do NOT use the cache if a filter has been given. We do not want previously-cached results
				// to affect the outcome if the caller has added any new restrictions, e.g. a group prefix or name.
				if (!stopOnFirstFound && filter == null)
					cache.put(cacheKey, SerializableGroupList.from(partialList), TimeUnit.MINUTES.toMillis(30));

			} catch (final StatusException e) {
				final String errorMsg = "Could not query all directory services for external user groups for user '" + userName
						+ " with DN='" + dn + "': " + e.getMessage();
				if (stopOnError)
					throw new StatusException(errorMsg, e);
				else
					Logger.logException(e);
			}
		}

		return retList;
	}

	@Override
	public @NotNull List<DirectoryGroup> findGenericUserGroups(final String userName, final String dn, final Predicate<DirectoryGroup> filter,
															   final boolean stopOnFirstFound, final Connection conn, final boolean stopOnError) throws StatusException {
		Logger.logVerbose("Finding generic user groups for user '" + userName + "' with DN '" + dn + "' and group predicate " + filter + ", stopOnFirstMatch=" + stopOnFirstFound + ".");
		final Cache<String, SerializableGroupList> cache = this.getUserGroupListCache();
		final List<DirectoryGroup> retList = new ArrayList<DirectoryGroup>();

		// Get the list of directory services in order in which they should be queried.
		final List<DirectoryService> allServices = this.getSelectedServices();

		for (final DirectoryService service : allServices) {
			Logger.logVerbose("Finding user groups in directory service " + service);

			try {
				// Lookup the groups the users belongs to.
				// If we know the groups of this user, reuse them (otherwise query 'service'), but only if the
				// caller did not ask us to stop at the first group match.
				// Do NOT use the cache if a filter has been given. We do not want previously-cached results
				// to affect the outcome if the caller has added any new restrictions, e.g. a group prefix or name.
				final String cacheKey = service.buildCacheKey("DirectoryServices::getAllGenericUserGroupsForUserName", userName);
				if (!stopOnFirstFound && filter == null) {
					final Optional<SerializableGroupList> cached = cache.find(cacheKey);
					if (cached.isPresent()) {
						retList.addAll(cached.get());
						continue;
					}
				}

				final List<DirectoryGroup> partialList = service.findGenericUserGroups(userName, dn, filter, stopOnFirstFound, conn, stopOnError);

				retList.addAll(partialList);
				// The loop breaks before caching, so first-match results are never stored. The
				// result then holds only groups from services up to and including the first one
				// with a hit.
				if (stopOnFirstFound && CollectionUtils.isNotEmpty(partialList))
					break;

				// Do NOT use the cache if a filter has been given. We do not want previously-cached results
				// to affect the outcome if the caller has added any new restrictions, e.g. a group prefix or name.
				if (!stopOnFirstFound && filter == null)
					cache.put(cacheKey, SerializableGroupList.from(partialList), TimeUnit.MINUTES.toMillis(30));

			} catch (final StatusException e) {
				final String errorMsg = "Could not query all directory services for generic user groups for user '" + userName
						+ " with DN='" + dn + "': " + e.getMessage();
				if (stopOnError)
					throw new StatusException(errorMsg, e);
				else
					Logger.logException(e);
			}
		}

		return retList;
	}

	@Override
	public List<DirectoryGroup> findGroupsForUserId(final Long userId, final Connection conn, final boolean stopOnError) throws StatusException {
		final List<DirectoryGroup> retList = new ArrayList<DirectoryGroup>();

		final UserIdService2 userIdDao = new UserIdService2(AppContext.getInstance(), null);

		try {
			final String pkiUserId = userIdDao.getUserSecret(userId, conn);
			final List<DirectoryGroup> partialList = findGenericUserGroupsForUser(pkiUserId, null, conn, stopOnError);

			if (partialList != null) {
				retList.addAll(partialList);
			}
		} catch (final Exception e) {
			final String errorMsg = "Could not query all directory services for generic user groups for user with id " + userId + ": " + e.getMessage();
			if (stopOnError)
				throw new StatusException(errorMsg, e);
			else
				Logger.logException(e);
		}

		return retList;
	}

	/**
	 * This implementation has no type.
	 */
	@Override
	public UserDirectoryType getServiceType() {
		return null;
	}

	/**
	 * @return The string <code>DirectoryServices</code>.
	 */
	@Override
	public String getServiceName() {
		return "DirectoryServices";
	}

	public boolean checkGrantingGroup(final String groupId, final String dataProcessRight, final InetAddress currentIp,
									  final List<UserGroupIpRange> ipRanges, final Connection conn, final boolean stopOnError) {
		final Set<DirectoryGroup> allGroups = this.dataProcessToGrantingGroups.get(dataProcessRight);

		if (allGroups == null) {
			Logger.logTrace("dataProcessToGrantingGroupMap has " + dataProcessToGrantingGroups.size() + " entries, but the request " + dataProcessRight + " wasn't found");
		} else {
			for (final DirectoryGroup currentDirectoryGroup : allGroups) {
				// A match on the identifier string is enough. The IP and range arguments do not
				// affect the result.
				if (currentDirectoryGroup.getIdentifier().equals(groupId)) {
					return true;
				}
			}
		}

		Logger.logFine("Data process right '" + dataProcessRight + "' was not allowed because group '" + groupId + "' with IP '" + currentIp + "' is not in the granting groups: " + allGroups);
		return false;
	}

	/**
	 * Method checks if the user is a member of any of the groups granting the given data process right.
	 */
	public boolean checkGrantingUser(final String userId, final String dataProcessRight, final InetAddress currentIp,
									 final List<UserGroupIpRange> ipRanges, final Connection conn, final boolean stopOnError) throws StatusException {
		boolean grantedAccess = false;

		final Set<DirectoryGroup> allGroups = this.dataProcessToGrantingGroups.get(dataProcessRight);

		if (allGroups == null) {
			Logger.logTrace("dataProcessToGrantingGroupMap has " + dataProcessToGrantingGroups.size() + " entries, but the request " + dataProcessRight + " wasn't found");
		} else {
			grantedAccess = isMemberOfAnyGroup(userId, null, allGroups, currentIp, ipRanges, conn, stopOnError);
		}

		if (!grantedAccess)
			Logger.logFine("Data process right '" + dataProcessRight + "' was not allowed because user '"
					+ userId + "' with IP '" + currentIp + "' was not a member of any granting groups: " + allGroups);
		return grantedAccess;
	}

	@Override
	public Set<DirectoryGroup> findAllGroups(final Connection conn, final boolean stopOnError) throws StatusException {
		final Set<DirectoryGroup> allGroups = new HashSet<>();

		for (final DirectoryService service : this.getSelectedServices()) {
			// Groups are merged into a set, so a group reported by several services appears once.
			allGroups.addAll(service.findAllGroups(conn, stopOnError));
		}

		return allGroups;
	}

	@Override
	public Map<Long, Set<Long>> findMemberships(final Connection conn, final boolean stopOnError) throws StatusException {
		final Map<Long, Set<Long>> memberships = new HashMap<Long, Set<Long>>();

		for (final DirectoryService service : this.getSelectedServices()) {
			// putAll replaces entries. If two services report the same parent ID, the child set of
			// the later service replaces the earlier one.
			memberships.putAll(service.findMemberships(conn, stopOnError));
		}

		return memberships;
	}

	public void rebuildHierarchy(final Connection conn, final boolean stopOnError) throws StatusException {
		rebuildHierarchyFor(null, null, conn, stopOnError);
	}

	/**
	 * Build the internal hierarchical representation of user groups within an organisation.
	 * In order to know all groups, you must query all AD, LDAP and SecSignIDServer servers.
	 * In order to build the hierarchical tree, you will have to query all group hierarchies against the database.
	 * <br>
	 * This method resets "dataProcessToGrantingGroups" and "groupsById".
	 *
	 * @throws StatusException
	 */
	public void rebuildHierarchyFor(final DataProcess process, final DataProcessService dataProcessDao, final Connection conn, final boolean stopOnError) throws StatusException {
		Logger.logTrace("Rebuilding internal representation of user group hierarchy for Org " + orgId);
		final long timeAtStart = System.currentTimeMillis();

		// Both maps are cleared before anything is queried. If a later step throws, the resolver
		// is left with empty or partly filled maps, and checkGrantingUser and checkGrantingGroup
		// then deny.
		dataProcessToGrantingGroups.clear();
		groupsById.clear();

		// Get all groups from all external dirs
		final Set<DirectoryGroup> allGroups = this.findAllGroups(conn, stopOnError);

		// First put all groups that have a generic user group ID into the internal index.
		// The first group found for an ID is kept.
		for (final DirectoryGroup currentGroup : allGroups) {
			if (currentGroup.getGenericUserGroupId().isPresent())
				groupsById.putIfAbsent(currentGroup.getGenericUserGroupId().get(), currentGroup);
		}

		// Now add the parent child relationships stored in the database.
		final GenGrpHierarchyDao genGrpHierarchyDao = new GenGrpHierarchyDao(AppContext.getInstance(), null);
		try {
			final GenGrpHierarchy genGrpHierarchyExample = new GenGrpHierarchy();

			for (final GenGrpHierarchy genGrpHierarchy : genGrpHierarchyDao.findByExample(genGrpHierarchyExample, conn)) {
				final DirectoryGroup parent = groupsById.get(genGrpHierarchy.getParentId());
				final DirectoryGroup child = groupsById.get(genGrpHierarchy.getChildId());

				// Rows whose parent or child is not among the loaded groups are ignored, for
				// example groups of services that are not selected.
				if (parent != null && child != null) {
					parent.addSubGroup(child);
				}
			}

		} catch (final SQLException e) {
			final String errorMsg = "Could not rebuild directory service group hierarchy. " + e.getMessage();
			// With stopOnError false, the rebuild continues with only the relations reported by
			// the directory services.
			if (stopOnError)
				throw new StatusException(errorMsg, e);
			else
				Logger.logError(errorMsg);
		}

		// Then add the sub group relations reported by the directory services themselves.
		final Map<Long, Set<Long>> memberships = this.findMemberships(conn, stopOnError);

		for (final Map.Entry<Long, Set<Long>> entry : memberships.entrySet()) {
			final DirectoryGroup parent = groupsById.get(entry.getKey());

			for (final Long childId : entry.getValue()) {
				final DirectoryGroup child = groupsById.get(childId);
				if (parent != null && child != null)
					parent.addSubGroup(child);
			}
		}

		// Collect all directory groups that don't belong to any parent group.
		final Set<DirectoryGroup> rootGroups = new HashSet<DirectoryGroup>();
		// This runs after both kinds of sub-group relations have been added, because the parent
		// check depends on them. Only these roots seed addGrantingGroups; anything below them is
		// reached by recursion.
		for (final DirectoryGroup currentRootGroup : allGroups) {
			if (currentRootGroup.getParentGroups().isEmpty()) {
				rootGroups.add(currentRootGroup);
			}
		}

		// We only need to know the user groups for which a right has been granted!
		final OrgProcessAccessService orgProcAccessService = new OrgProcessAccessService(AppContext.getInstance(), null);
		final Map<String, Set<DataProcess>> groupToDataProcess = new HashMap<String, Set<DataProcess>>();
		try {
			// Find all process accesses of the organisation
			final List<OrgProcessAccess> accesses = orgProcAccessService.getOrgProcessAccesses(orgId, conn);
			// A caller may pass a preloaded DAO and process tree to avoid reloading.
			// rebuildHierarchy passes null for both, which loads the whole tree from the database.
			final DataProcessService dpDao = dataProcessDao == null ? new DataProcessService(AppContext.getInstance(), null) : dataProcessDao;
			final DataProcess root = process == null ? dpDao.loadProcessTree(conn) : process;

			for (final OrgProcessAccess orgProcessAccess : accesses) {
				final Long affectedUserGroupId = orgProcessAccess.getUserGroupId();
				// Each access grants the referenced process and the descendants collected below
				// it. Accesses whose process is not found in the tree are skipped. Keys are the
				// user group ID as a string, e.g. 42 becomes "42", to match
				// DirectoryGroup.getUserGroupId().
				final DataProcess affectedProcess = dpDao.findDescendantById(root, orgProcessAccess.getDataProcessId());

				if (affectedProcess != null) {
					final String key = String.valueOf(affectedUserGroupId);
					final List<DataProcess> children = DataProcessService.collectDescendants(affectedProcess);
					Set<DataProcess> dataProcessList = groupToDataProcess.computeIfAbsent(key, x -> new HashSet<>());
					dataProcessList.addAll(children);
				}
			}

		} catch (SQLException e) {
			// A database error here is always thrown, whatever stopOnError says. groupsById is
			// already filled at that point, but no data process has a granting group.
			throw new StatusException("Error while reading user group to data process mapping. Reason: " + e.getLocalizedMessage(), e);
		}

		for (final DirectoryGroup currentRootGroup : rootGroups) {
			final String userGroupId = currentRootGroup.getUserGroupId();

			HashSet<DataProcess> childrenOfAffectedProcess = new HashSet<>();

			if (userGroupId != null) {
				final Set<DataProcess> affectedProcesses = groupToDataProcess.get(userGroupId);

				if (CollectionUtils.isNotEmpty(affectedProcesses))
					childrenOfAffectedProcess = new HashSet<>(affectedProcesses);
			}

			this.addGrantingGroups(currentRootGroup, childrenOfAffectedProcess, groupToDataProcess);
		}

		Logger.logTrace("Rebuilt internal representation of user group hierarchy for Org " + orgId
				+ " in " + (System.currentTimeMillis() - timeAtStart) + "ms.");
	}

	/**
	 * Each group is registered for the processes in the given set, then recursion hands every
	 * sub-group a fresh copy of that set plus the sub-group's own processes, so rights flow down
	 * but never across to siblings. Example: root A grants P1, its child B grants P2, B's child C
	 * grants nothing; then A gets {P1}, B gets {P1, P2} and C gets {P1, P2}.
	 */
	private final void addGrantingGroups(
			final DirectoryGroup currentGroup,
			final HashSet<DataProcess> groupsWithAccess,
			final Map<String, Set<DataProcess>> groupToDataProcess) {
		// Register the current group as granting group of each data process of the given set.

		for (final DataProcess dataProcess : groupsWithAccess) {
			// 'dataProcessToGrantingGroups' is a Map of request names to the groups that grant access to this resource
			Set<DirectoryGroup> granted = dataProcessToGrantingGroups.computeIfAbsent(dataProcess.getFullName(), x -> new HashSet<>());
			granted.add(currentGroup);
		}

		// Recurse into the sub groups.
		for (final DirectoryGroup childGroup : currentGroup.getSubGroups()) {
			// Create a NEW HashSet for each level, but add the previous level to it.
			// This allows sub-groups of sub-groups of groups with specific access to still have access.
			final HashSet<DataProcess> grantedSet = new HashSet<>(groupsWithAccess);
			if (childGroup.getUserGroupId() != null && StringUtils.isNotBlank(childGroup.getUserGroupId()) && groupToDataProcess.get(childGroup.getUserGroupId()) != null) {
				grantedSet.addAll(groupToDataProcess.get(childGroup.getUserGroupId()));
			}

			this.addGrantingGroups(childGroup, grantedSet, groupToDataProcess);
		}
	}

	/**
	 * Collect all child groups of a group
	 * @return A set of all sub groups, including the group itself. Will always return a non-null set.
	 */
	public static Set<DirectoryGroup> collectSubGroups(DirectoryGroup group) {
		final Set<DirectoryGroup> retSet = new HashSet<DirectoryGroup>();

		collectSubGroupsInto(group, retSet);

		return retSet;
	}

	/**
	 * The group is added before recursing, but nothing stops a revisit. A cycle among sub-groups
	 * would recurse without end.
	 */
	private static void collectSubGroupsInto(final DirectoryGroup group, final Set<DirectoryGroup> set) {
		set.add(group);

		final Set<DirectoryGroup> subGroups = group.getSubGroups();

		if (CollectionUtils.isNotEmpty(subGroups)) {
			for (final DirectoryGroup subGroup : subGroups) {
				collectSubGroupsInto(subGroup, set);
			}
		}
	}

	@Override
	public boolean isMemberOfAnyGroup(final String loginId, final String domainName, final Set<DirectoryGroup> rules,
									  final InetAddress clientIp, final List<UserGroupIpRange> userGroupIpRanges,
									  final Connection connection, final boolean stopOnError) throws StatusException {
		// If no group is given, just return false
		if (rules == null || rules.isEmpty()) {
			Logger.logTrace("No group was given to check group membership for " + loginId + " with DN='" + domainName + "'.");
			return false;
		}

		for (final DirectoryService directoryService : this.getSelectedServices()) {
			// Only check whether the user is a member of certain authentication rules of the current service.
			final Set<DirectoryGroup> otherServicesRules = rules.stream().filter(directoryService::acceptsGroup).collect(Collectors.toSet());

			if (!rules.isEmpty() && otherServicesRules.isEmpty()) {
				// Do not call the service without rules.
				Logger.logFine("Directory service " + directoryService + " had no groups to check for user " + loginId + " with DN='" + domainName + "', since all groups were of a different type: " + rules);
				continue;
			}

			if (directoryService.isMemberOfAnyGroup(loginId, domainName, otherServicesRules, clientIp, userGroupIpRanges, connection, stopOnError))
				return true;
		}

		return false;
	}

	/** @return Always {@code true}. */
	@Override
	public boolean acceptsGroup(final DirectoryGroup group) {
		return true;
	}

	/**
	 * @return {@code null}.
	 */
	@Override
	public Long getOrgId() {
		return null;
	}

	public SecSignDirectoryService getSecSignService() {
		// Searches all loaded services, not just the selection. If the organisation has no SecSign
		// service, Optional.get() throws NoSuchElementException.
		return (SecSignDirectoryService) this.directoryServices.stream()
				.filter(directoryService -> directoryService.getServiceType() == UserDirectoryType.SECSIGNIDSERVER)
				.findFirst().get();
	}

	/**
	 * Check whether a user is allowed to log in in the context of a USER GROUP.
	 *
	 * @param userId     A SecSign-internal user ID.
	 * @param userGroup   A non-null user group.
	 * @param clientIp   The IP of the user logging in.
	 * @param ipRanges   IP ranges of the user group.
	 */
	public boolean isUserGroupAllowed(final Long userId, final UserGroup userGroup, final InetAddress clientIp, final List<UserGroupIpRange> ipRanges, final Connection connection, final boolean stopOnError) throws StatusException, SQLException {
		final Set<DirectoryGroup> allGroups = new HashSet<>();
		final DirectoryGroup secSignGroup = this.getSecSignService().toDirectoryGroup(userGroup);
		allGroups.add(secSignGroup);

		// Also add all groups that can be reached from the SecSign group.
		allGroups.addAll(this.collectReachableGroups(secSignGroup));

		final UserIdService2 userIdDao = new UserIdService2(AppContext.getInstance(), null);
		try {
			final String pkiUserId = userIdDao.getUserSecret(userId, connection);
			return this.isMemberOfAnyGroup(pkiUserId, null, allGroups, clientIp, ipRanges, connection, stopOnError);

		} catch (final SQLException se) {
			// The SQLException is rethrown unwrapped with stopOnError. Otherwise it is logged and
			// the method returns false.
			if (stopOnError)
				throw se;
			Logger.logException(se);
		}

		return false;
	}

	/**
	 * Return whether the given user is a member of the given generic user group.
	 */
	public boolean isMemberOfGroup(final Long userId, final Long userGroupId, final Connection conn) throws StatusException {
		try {
			final UserIdService2 userIdDao = BusinessLogicRegistry.getInstance(UserIdService2.class);
			final String pkiUserId = userIdDao.getUserSecret(userId, conn);
			// stopOnError is true here, and any failure is wrapped in a StatusException. Only a
			// direct match on the generic user group ID counts; sub-groups are not expanded.
			final List<DirectoryGroup> partialList = this.findGenericUserGroupsForUser(pkiUserId, null, conn, true);
			if (partialList.isEmpty())
				return false;

			// Check whether any group belongs to the generic user group
			return partialList
					.stream()
					.anyMatch(group -> {
						return group.getGenericUserGroupId().isPresent() && group.getGenericUserGroupId().get().equals(userGroupId);
					});

		} catch (final Exception e) {
			throw new StatusException("Could not query all directory services for generic user groups for user with id " + userId
					+ ": " + e.getMessage(), e);
		}
	}

	/**
	 * Collect the set of ALL groups that can be reached from the given group - including the start group.
	 */
	private final Set<DirectoryGroup> collectReachableGroups(final DirectoryGroup startGroup) {
		final Set<DirectoryGroup> retSet = new HashSet<>();
		final List<DirectoryGroup> queue = new ArrayList<>();
		final Set<DirectoryGroup> processedGroups = new HashSet<>();

		// The walk starts from the instance in groupsById rather than from startGroup, so it
		// follows the sub-group links built by rebuildHierarchyFor. getGenericUserGroupId() must
		// be present, or get() throws. If rebuildHierarchyFor has not run, the result is empty.
		final DirectoryGroup directoryGroup = this.groupsById.get(startGroup.getGenericUserGroupId().get());
		if (directoryGroup != null) {
			queue.add(directoryGroup);
		}

		// Subgroups appended during a pass are also visited in that same pass, because the loop
		// re-reads queue.size() each time. processedGroups together with the queue check keeps
		// cycles from looping forever, unlike collectSubGroupsInto.
		while (!queue.isEmpty()) {
			// Changes in size are fine, as long as we do not skip elements while iterating!
			for (int i = 0; i < queue.size(); i++) {
				final DirectoryGroup currentGroup = queue.get(i);

				final Set<DirectoryGroup> memberGroups = currentGroup.getSubGroups();
				for (final DirectoryGroup subgroup : memberGroups) {
					if (processedGroups.contains(subgroup) || queue.contains(subgroup))
						continue;
					queue.add(subgroup);
				}

				processedGroups.add(currentGroup);
				retSet.add(currentGroup);
			}
			queue.removeAll(processedGroups);
		}

		return retSet;
	}

	private final List<DirectoryService> getSelectedServices() {
		// Lazy default: if no selection was made yet, all services are queried.
		if (!this.initialized)
			this.selectAll();
		return this.selectedServices;
	}

	/** @return {@code null}. */
	@Override
	public String getDomainName() {
		return null;
	}

	/**
	 * Return the cache in which <i>lists</i> of {@link DirectoryGroup} can be cached.
	 */
	private final Cache<String, SerializableGroupList> getUserGroupListCache() {
		// With a session, cached lists live in the session cache; without one, they live only for
		// the current request.
		if (this.session != null) {
			return CacheManager.getInstance().sessionCacheFor(UserGroupResolver.class, session, String.class, SerializableGroupList.class);
		} else {
			return CacheManager.getInstance().getOrCreateRequestCache(UserGroupResolver.class, String.class, SerializableGroupList.class);
		}
	}

	private final Cache<String, DirectoryGroup> getUserGroupCache() {
		if (this.session != null) {
			return CacheManager.getInstance().sessionCacheFor(UserGroupResolver.class, session, String.class, DirectoryGroup.class);
		} else {
			return CacheManager.getInstance().getOrCreateRequestCache(UserGroupResolver.class, String.class, DirectoryGroup.class);
		}
	}

}
