package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupMap;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Abstract implementation of the {@link SecSignSession} that can hold different types of session data.
 */
public abstract class AbstractServerSession implements SecSignSession, UserSession, LdapDefaults, IdProfileFlags {

	@NotNull
	private String sessionId = SessionServer.generateRandomId();

	protected boolean loggedIn;
	// Either loginName or secsignid is needed
	private String loginName;
	private SecSignID secSignId;
	private UserId userId;
	/**Ldap dir which login name is used by SecSignId*/
	private ExtLdapDir ldapDir;
	private boolean externalLogin;
	private SecSignIDUse secSignIdUse;
	private InetAddress clientAddress;
	private String userAgent;
	private int status;
	protected AuthSession2 authSession;
	private HashSet<AuthSession2> oldAuthSessions;

	private long lastActivity;
	protected long sessionTimeout;
	protected Date loginTime;
	//immutable
	private final long creationTime;
	@NotNull
	private String csrfToken;
	private final TypedCache<String, Object> attributes;
	private final TypedCache<String, Map<String, ?>> mapAttributes;
	private static TypedCache<String, Map<String, Entity>> sharedCache = new TypedCache<>();

	// The external user id.
	private String externalId;

	/** The org ID. Must not be {@code null}. */
	@NotNull
	private final Long orgId;
	private Long secondaryId;
	/** The portal root folder of the session user, looked up once per session. */
	private Long rootFolderId;

	protected Map<ResultKey, AbstractTransferObject> resultCache;

	/**
	 * Creates a new session.
	 * Either {@code loginName} or {@code secSignId} must be set.
	 */
	private AbstractServerSession(String loginName, Long orgId) {
		// 48 random bytes encode to 64 Base64 characters with no padding. Stripping '/', '+' and
		// '=' leaves only letters and digits, so the token can be a little shorter than 64.
		csrfToken = Base64Codec.encode(AppContext.getRandom().generateBytes(48)).replaceAll("[/+=]", "");

		this.loginName = loginName;
		// The org ID is required; it keys the auth-session org checks, caches and cache cleanup.
		this.orgId = Objects.requireNonNull(orgId, "Cannot create SecSignIDServerSession. Org ID is null");

		status = 0; // active

		creationTime = System.currentTimeMillis();

		lastActivity = creationTime;

		// Initial timeout from the org default config; login() replaces it with the app settings
		// value.
		sessionTimeout = UserConfigDao2.createDefaultConfig(orgId).getAuthSessionTimeout().intValue();
		attributes = new TypedCache<>();
		mapAttributes = new TypedCache<>();

		resultCache = new HashMap<>();
	}

	/**
	 * Creates a new session from a User ID (not necessarily with SecSign ID).
	 */
	protected AbstractServerSession(UserId userId, Long orgId) {
		this((String) null, orgId);
		this.userId = userId;
	}

	protected AbstractServerSession(String sessionKey, String loginName, InetAddress clientAddress, String userAgent, Long orgId) {
		this(loginName, orgId);
		this.clientAddress = clientAddress;
		this.userAgent = userAgent;
	}

	protected void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Gets the LDAP directory used to login the user to the backend or {@code null}.
	 * @return The ldapDir
	 */
	@Override
	@Nullable
	public ExtLdapDir getLdapDir() {
		return ldapDir;
	}

	/**
	 * Sets the LDAP directory the user is using for login to the backend.
	 * @param ldapDir The ldapDir to set
	 */
	public void setLdapDir(ExtLdapDir ldapDir) {
		this.ldapDir = ldapDir;
	}

	/**
	 * Gets the unique user ID provided by an external authentication provider.
	 * @return The externalId
	 */
	public String getExternalId() {
		return externalId;
	}

	/**
	 * Sets the unique user ID provided by an external authentication provider.
	 * @param externalId the external ID to set
	 */
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	/**
	 * Gets the LDAP directory ID used to login the user to the backend, or {@code null}.
	 * @return The ldapDir ID
	 */
	public Long getLdapDirId() {
		return ldapDir != null ? ldapDir.getId() : null;
	}

	/**
	 * Checks if the session has an LDAP directory.
	 * @return {@code true} if the session has an LDAP directory, {@code false} otherwise.
	 */
	public boolean hasLdapDir() {
		return ldapDir != null;
	}

	public boolean isExternalSession() {
		// True for an external login or type 7. This is not the same set as the static
		// isExternalType, which checks 6, 24 and 10.
		return externalLogin || getType() == 7;
	}

	/**
	 * Gets the secret that authenticates requests of this session; the CSRF token unless the
	 * session was opened through a link secret.
	 */
	public String getSessionSecret() {
		return getCsrfToken();
	}

	/**
	 * Gets the ID of the link secret the session was opened with, or {@code null} if it was not
	 * opened through a link.
	 */
	public Long getLinkSecretId() {
		return null;
	}

	/**
	 * Tells whether this session was opened through a portal link rather than a login.
	 */
	public boolean isPortalSession() {
		return false;
	}

	/**
	 * Tells whether this session serves the REST API with HTTP authentication (type 19) rather than
	 * a user in the browser.
	 */
	public boolean isApiSession() {
		return getType() == 19;
	}

	/** Same as {@link #isApiSession()}: a caller with HTTP authentication needs no step authentication. */
	public boolean isTrustedSession() {
		return isApiSession();
	}

	/**
	 * Whether bulk signing in this session is subject to the bulk sign right; a trusted session is
	 * not.
	 */
	public boolean isBulkSignAllowed() {
		return !isTrustedSession();
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	/** The token the pages of the session send with their REST requests; as {@link #getSessionSecret()}. */
	public String getSecPkiAccessToken() {
		return getSessionSecret();
	}

	@Override
	@NotNull
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Creates the session cookie for the {@link SessionServer} session.
	 * The cookie does not have a domain.
	 * @return The session cookie.
	 */
	public static Cookie createSessionCookie() {
		return new Cookie("secsign-server-session-id", null, null, true, false, true);
	}

	/**
	 * Creates a cookie for the {@link AbstractServerSession}.
	 * The cookie does not have a domain.
	 * @return The session cookie or {@code null} if the session has no name.
	 */
	public Cookie createCookie() {
		String name = getSessionName();

		// Subclasses without a session name get no cookie.
		if (StringUtils.isEmpty(name)) {
			return null;
		}

		String value = getSessionId();
		String domain = null;
		boolean base64Encoded = true;
		// An inactive session, whether ended or expired, yields a cookie with the unset flag.
		boolean unset = !isActive();
		return new Cookie(name, value, domain, base64Encoded, false, unset);
	}

	@Override
	/**
	 * Same as {@link #getUserName()}: the name of the user of this session.
	 */
	public String getSessionUserName() {
		return getUserName();
	}

	public String getUserName() {
		// Preference order is SecSign ID name, then PIN, then user ID, then login name. The
		// literal string "null" is returned when none is set, so the result is never null.
		if(secSignId != null) {
			return secSignId.getSecSignIdName();
		} else if(userId != null) {
			if(userId.getPin() != null) {
				return userId.getPin().toString();
			} else {
				return userId.toString(false);
			}
		} else if(loginName != null) {
			return loginName;
		} else {
			return "null";
		}
	}

	public SecSignID getSecSignIdBo() {
		return secSignId;
	}

	@Override
	@Nullable
	public String getSecSignId() {
		// Before login this falls back to the login name given at construction.
		return secSignId == null ? loginName : secSignId.getSecSignIdName();
	}

	public String getIdentifier() {
		return getSecSignId();
	}

	/**
	 * The entities of the given types whose names match the filter, found by the participant
	 * search in the given scopes: "SecSignId" (profiles), "UserGroup", "ExternUserGroup", "Extern"
	 * (external users) and "ExternMailAddress". Without a sort column they are ordered by how well
	 * they match the filter.
	 */
	public Map<String, Object> listEntities(String[] typeNames, String filter, String sortBy, List<AddressBookType> scopes)
			throws StatusException, ErrorCodeException {
		final UserSearchService search = SecPkiSessionRegistry.getInstance().getUserSearchService();
		final Map<String, Map<String, Object>> entities = new LinkedHashMap<>();
		for (String typeName : typeNames) {
			if ("SecSignId".equalsIgnoreCase(typeName)) {
				entities.putAll(search.searchUserProfiles(filter, null, sortBy, scopes));
			} else if ("UserGroup".equalsIgnoreCase(typeName)) {
				entities.putAll(search.searchUserGroups(filter, null, sortBy, scopes));
			} else if ("ExternUserGroup".equalsIgnoreCase(typeName)) {
				entities.putAll(search.searchExternalUserGroups(filter, null, sortBy));
			} else if ("Extern".equalsIgnoreCase(typeName)) {
				entities.putAll(search.searchExternalUsers(filter, null, sortBy));
			} else if ("ExternMailAddress".equalsIgnoreCase(typeName)) {
				entities.putAll(search.searchExternalEmailAddresses(filter, sortBy, scopes));
			} else {
				throw new ErrorCodeException("Unknown entity type '" + typeName + "'.", 400);
			}
		}
		if (StringUtils.isEmpty(sortBy)) {
			return search.sortResults(filter, entities);
		}
		return new LinkedHashMap<>(entities);
	}

	/** Whether the given SecSign ID is the session user's own, ignoring case. */
	public boolean isOwnSecSignId(String secSignIdName) {
		return secSignIdName != null && secSignIdName.equalsIgnoreCase(getSecSignId());
	}

	/** Same as {@link #getIdentifier()}: the name the profile of the session user is stored under. */
	public String getUserProperties() {
		return getIdentifier();
	}

	/**
	 * Gets a key for this session.
	 * @return The session key. Never {@code null}.
	 */
	@NotNull
	public String getSessionKey() {
		// describeType never returns null, so the type label is a non-empty fallback.
		return StringUtils.firstNonEmpty(getSecSignId(), getSessionTypeLabel());
	}

	/**
	 * Gets a hash for this session.
	 * The hash is a combination of:
	 * <ul>
	 * <li>{@link #getUserIdObject()},</li>
	 * <li>the creation time of this session</li>
	 * </ul>
	 * @return The session hash. Never {@code null}.
	 */
	@NotNull
	public Long getSessionHash() {
		return (long) Math.abs(Objects.hash(userId, Long.valueOf(creationTime)));
	}

	/**
	 * Converts a string to a long hash.
	 * @param input The input string to convert.
	 * @return A non-positive hash of the given input string. Never {@code null}.
	 */
	@NotNull
	protected Long hashToLong(@NotNull String input) {
		// Positive hashes are negated and zero or negative ones are kept. Example: 42 becomes -42,
		// -7 stays -7. Negating a positive int cannot overflow.
		int hash = input.hashCode();
		if (hash > 0) {
			hash *= -1;
		}
		return (long) hash;
	}

	/**
	 * Gets the user ID object.
	 * @return The user ID object or {@code null}.
	 */
	public UserId getUserIdObject() {
		return userId;
	}

	@Override
	public Long getAccountId() {
		if (userId == null) {
			return null;
		} else {
			return userId.getId();
		}
	}

	/**
	 * The database id of the session's user; the same as {@link #getAccountId()}.
	 */
	public Long getUserIdNumber() {
		return getAccountId();
	}

	@Override
	@NotNull
	public Long getCurrentOrgId() {
		return orgId;
	}

	/**
	 * The organisation the session acts in, as the workflow mails read it for their settings,
	 * groups and links; the same as {@link #getCurrentOrgId()}.
	 */
	public Long getCurrentUserId() {
		return getCurrentOrgId();
	}

	/**
	 * Gets the org of this session; the same as {@link #getCurrentOrgId()}.
	 */
	@Override
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * The base URL of the organisation of this session.
	 */
	public String getBaseUrl() {
		return OrgConfigDao.getBaseUrl(getOrgId());
	}

	/**
	 * Loads the SecSign ID business object.
	 * @param loginName The login name. Never {@code null}.
	 * @param orgId The org ID. Never {@code null}.
	 * @param appContext The current app context. Never {@code null}.
	 * @param dbCon The db connection. Never {@code null}.
	 * @return The SecSign ID or {@code null} if it was not found.
	 * @throws SQLException
	 * @throws StatusException
	 */
	protected SecSignID loadSecSignId(String loginName, Long orgId, AppContext appContext, Connection dbCon) throws SQLException, StatusException {
		return BusinessLogicRegistry.getInstance(SecSignIdBL.class).findByUsername(loginName, orgId, true, dbCon);
	}

	/**
	 * Loads the user ID BO for this session.
	 * @param userIdId The user ID ID.
	 * @param appContext The current app context. Never {@code null}.
	 * @param dbCon The db connection. Never {@code null}.
	 */
	protected UserId loadUserId(Long userIdId, AppContext appContext, Connection dbCon) throws SQLException, StatusException {
		UserId u = BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(userIdId, dbCon);
		// PIN accounts also get their PIN
		if ((u != null) && u.getUserIdTypeId().intValue() == 4) {
			u.setPin(BusinessLogicRegistry.getInstance(PinAccountManager.class).findPinByUserIdAndOrg(u.getId(), u.getOrgId(), dbCon));
		}
		return u;
	}

	public boolean isSysAdmin(AppContext appContext, Connection dbCon) {
		// The result, including a false caused by a failed lookup, is cached in the session until
		// the attributes are cleared.
		if(attributes.contains("userIsSysAdmin")) {
			return (Boolean) attributes.getValue("userIsSysAdmin");
		}

		UserId u = userId;
		boolean isSysAdmin = false;
		try {
			isSysAdmin = BusinessLogicRegistry.getInstance(UserIdService2.class).isSysAdmin(u, dbCon);
		} catch(Exception e) {
			Logger.logException(e, "Could not check whether the userId is member of the SysAdmin SysAdmin group");
		}
		attributes.put("userIsSysAdmin", isSysAdmin);
		return isSysAdmin;
	}

	@Override
	public boolean isLdapUserAllowed(LdapConnector ldapConnector, String[] ldapGroupNames) {
		// A missing connector denies access, while a missing or empty group list allows it.
		if(ldapConnector == null) {
			Logger.logVerbose("No ldap connector is giving. Assume that the user 'is not in group' (group names: " + Arrays.toString(ldapGroupNames));
			return false;
		}

		if(ldapGroupNames == null || ldapGroupNames.length < 1) {
			Logger.logVerbose("No ldap usergroup names are giving. Assume that the user 'is in group'");
			return true;
		}

		String currUserName = getUserName();
		boolean groupOk = false;
		// Each group result is cached for 120 seconds (120 * 1000 ms). After that the LDAP server
		// is asked again.
		long ttl = 120 * 1000L;
		for(String ldapGroup : ldapGroupNames) {
			String cacheString = TypedCache.buildKey(new Object[]{"userIsInLdapUserGroup", ldapGroup, ldapConnector.getLdapUrl()});
			if(attributes.hasValue(cacheString)) {
				groupOk = (Boolean)attributes.getValue(cacheString);
			} else {
				Logger.logVerbose("Will check if the session's user '" + currUserName + "' is member of the group '" + ldapGroup + "' at the LDAP server " + ldapConnector.getLdapUrl());
				try {
					groupOk = ldapConnector.isMemberOfGroup(currUserName, null, ldapGroup);
				} catch(StatusException ai) {
					// Status 32 stores a negative result for every listed group and returns false
					// at once, without checking the remaining groups.
					if(ai.getStatus() == 32) {
						Logger.logVerbose("Could not check if the session's SecSign ID '" + currUserName + "' is member of the group '" + ldapGroup + "' at the LDAP server because user could not be found at LDAP server '" + ldapConnector.getLdapUrl() + "'.");
						for(String group : ldapGroupNames) {
							// The user is unknown, so cache a negative result for all groups
							attributes.putWithTtl("userIsInLdapUserGroup:" + group + "@" + ldapConnector.getLdapUrl(), Boolean.FALSE, ttl);
						}
						return false; // Any further checks are useless...
					} else {
						// Any other failure leaves groupOk false (the loop breaks as soon as it is
						// true). The failure is therefore cached as "not a member" for the TTL.
						Logger.logException(ai, "Could not check if the session's SecSign ID '" + currUserName + "' is member of the group '" + ldapGroup + "' at the LDAP server '" + ldapConnector.getLdapUrl() + "'");
					}
				} catch(Exception e) {
					Logger.logException(e, "Could not check if the session's SecSign ID '" + currUserName + "' is member of the group '" + ldapGroup + "' at the LDAP server '" + ldapConnector.getLdapUrl() + "'");
				}
				Logger.logVerbose("User '" + currUserName + "' is " + (groupOk ? "" : "not ") + "member of ldap usergroup '" + ldapGroup + "'.");
				attributes.putWithTtl(cacheString, groupOk, ttl); // Cache the result for this group
			}
			// Membership in any one listed group is enough; groups are checked in array order.
			if(groupOk) {
				break;
			}
		}

		return groupOk;
	}

	/**
	 * Invalidate the value in the cache
	 */
	public void invalidateSsoCache() {
		attributes.invalidate("singleSignOnAvailable");
	}

	/**
	 * Checks whether single sign-on is available for the user. The result is cached in the session.
	 * @param appContext The current app context. Never {@code null}.
	 * @param dbCon The db connection. Never {@code null}.
	 * @return true if single Sign on is available, false otherwise 
	 */
	public boolean isSingleSignOnAvailable(AppContext appContext, Connection dbCon) {
		if(attributes.contains("singleSignOnAvailable")) {
			return (Boolean) attributes.getValue("singleSignOnAvailable");
		}

		// A false result from a caught exception is cached as well, until invalidateSsoCache() is
		// called or the session ends.
		boolean singleSignOnAvailable = Boolean.FALSE;
		try {
			SecPkiSessionRegistry sessionRegistry = SecPkiSessionRegistry.getInstance();
			List<SamlServiceProv> services = sessionRegistry.getSamlIdpConfigManager().getSamlServiceProvs(getCurrentOrgId());
			if(!services.isEmpty()) {
				SamlSPUserGroupDao spUserGroupDao = BusinessLogicRegistry.getInstance(SamlSPUserGroupDao.class);
				long userId = secSignId != null ? secSignId.getUserIdId() : getAccountId();
				Long orgId = secSignId != null ? secSignId.getOrgId() : getOrgId();
				// One allowed service provider is enough; the loop stops at the first match.
				for(Iterator<SamlServiceProv> iterator = services.iterator(); iterator.hasNext();) {
					int serviceId = iterator.next().getId().intValue();
					if(spUserGroupDao.isGroupAllowed(serviceId, userId, orgId, dbCon)) {
						singleSignOnAvailable = Boolean.TRUE;
						break;
					}
				}
			}
		} catch(SQLException | ErrorCodeException | StatusException e) {
			Logger.logException(e, "Could not check whether user is allowed to use Service Provider");
		}

		attributes.put("singleSignOnAvailable", singleSignOnAvailable);
		return singleSignOnAvailable;
	}

	/**
	 * Gets the secondary ID stored in this session.
	 * @return Secondary Id
	 */
	public Long getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(Long secondaryId) {
		this.secondaryId = secondaryId;
	}

	/**
	 * The ID of the portal root (home) folder of the session user; null until it is looked up.
	 */
	public Long getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolderId(Long rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	/**
	 * Gets some information about the last authentication time, address and plugin used, if available.
	 * @param appContext The current app context. Must not be {@code null}.
	 * @param dbCon The db connection. Must not be {@code null}.
	 * @return The last login info.
	 */
	public Map<String, Object> getLastLoginInfo(AppContext appContext, Connection dbCon) {
		if(attributes.hasValue("lastLoginInfo")) {
			return (Map<String, Object>)attributes.getValue("lastLoginInfo");
		} else {
			SecSignID secSignId = this.secSignId;
			Long orgId = secSignId.getOrgId();
			SecSignIDUse lastUse = BusinessLogicRegistry.getInstance(SecSignIdUseBl.class).findLatestUse(secSignId.getId(), OrgConfigDao.getBaseUrl(orgId), dbCon);
			UserStatus userStatus = null;
			try {
				userStatus = BusinessLogicRegistry.getInstance(UserStatusService.class).getLastUserStatus(dbCon, secSignId.getUserIdId());
			} catch(SQLException | StatusException e) {
				Logger.logException(e);
			}
			Map<String, Object> info = new HashMap<String, Object>();
			if(lastUse != null) {
				info.put("lastlogin", lastUse.getUseDate());
				String address = lastUse.getServiceStatedAddr();
				if(address.startsWith("http://") || address.startsWith("https://")) {
					info.put("lastloginaddr", address);
				} else {
					info.put("lastloginaddr", "http://" + address);
				}
				info.put("lastloginplugin", lastUse.getPluginName());
				info.put("lastloginservice", lastUse.getServiceType());
			} else {
				if(userStatus != null && userStatus.getLastLoginDate() != null) {
					info.put("lastlogin", userStatus.getLastLoginDate());
				} else {
					info.put("lastlogin", null);
				}
				info.put("lastloginaddr", null);
				info.put("lastloginplugin", null);
				info.put("lastloginservice", null);
			}
			// Cached without a TTL, so later calls return the same map until the attributes are
			// cleared.
			attributes.put("lastLoginInfo", info);
			return info;
		}
	}

	/**
	 * Logs in the user ID using the login name that was set when creating this session, and the current active authentication session (if set).
	 * This will also set the session timeout depending on the current app context settings.
	 * @param dbCon The db connection. Must not be {@code null}.
	 * @return The login time.
	 * @throws ErrorCodeException
	 */
	public final Date login(Connection dbCon) throws ErrorCodeException {
		if(secSignId == null && userId == null) {
			String loginName = this.loginName;
			AppContext appContext = AppContext.current();
			if(getAuthSession() != null) {
				AuthSession2 authSession = getAuthSession();
				int state;
				try {
					state = appContext.getAccountService().getAuthSessionStatus(authSession.getAuthSessionId(), getCurrentOrgId()).getState();
				} catch(CodedAuthException ap) {
					throw new ErrorCodeException("Cannot login user because the authentication session could not be checked: " + ap.getMessage(), ap);
				}
				if(!SoapRequestUtils.equalsNullSafe(authSession.getOrgId(), getCurrentOrgId())) {
					throw new ErrorCodeException("Cannot login user because the authentication session belongs to a different org.");
				}
				// The auth session must be in state 3 and belong to this org before its login name
				// replaces the one given at construction.
				if(state != 3) {
					throw new ErrorCodeException("Cannot login user because the authentication session was not accepted.");
				}
				loginName = authSession.getLoginName();
			}
			Logger.logInfo("Login of user '" + loginName + "' in session '" + getSessionId() + ".");
			// appContext was captured before the reset and is still used for settings and services
			// below.
			AppContext.resetContext();
			// Replaces the org default timeout set in the constructor. If loading the user fails
			// below, the new timeout and loginTime remain set but loggedIn stays false.
			sessionTimeout = appContext.getSettings().getSessionTimeout();
			loginTime = new Date();

			try {
				secSignId = loadSecSignId(loginName, getCurrentOrgId(), appContext, dbCon);
				if(secSignId == null) {
					throw new ErrorCodeException("Cannot login user '" + loginName + "'. The user does not belong the org.");
				}
				userId = loadUserId(secSignId.getUserIdId(), appContext, dbCon);
				secSignIdUse = BusinessLogicRegistry.getInstance(SecSignIdUseBl.class).findLatestUse(secSignId.getId(), (String)null, dbCon);
			} catch(SQLException | StatusException e) {
				throw new ErrorCodeException("Cannot login user '" + loginName + "': " + e.getMessage(), e);
			}

			if(userId != null) {
				try {
					// A failed last-login update is only logged; the login still succeeds.
					appContext.getAccountService().updateLastLogin(userId.getId(), loginTime, dbCon);
				} catch(CodedAuthException ap) {
					Logger.logException(ap, "Cannot update last login field in database");
				}
			}

			loggedIn = true;

			// Reached only on a successful login; every failure path above throws before this
			// point.
			releaseConnection(dbCon);

			// Date is mutable, so a copy is returned to keep callers from changing the session's
			// login time.
			return (Date)loginTime.clone();
		} else {
			// A session that already has a SecSign ID or user ID never switches users;
			// endSession() clears them first.
			Logger.logError("This session already belongs to a user (" + getUserName() + "). Therefore another user cannot be logged in.");
			throw new ErrorCodeException("This session already belongs to a logged in user. Therefore another user cannot be logged in.");
		}
	}

	/**
	 * Called at the end of {@link #login(Connection)} after the user has been logged in.
	 * @param dbCon The db connection.
	 * @throws ErrorCodeException
	 */
	protected abstract void releaseConnection(Connection dbCon) throws ErrorCodeException;

	/**
	 * Checks if this session has a user logged in.
	 * @see #login(Connection)
	 * @see #endSession()
	 * @return {@code true} if there is a user logged in, {@code false} otherwise.
	 */
	public boolean hasUser() {
		return secSignId != null || userId != null;
	}

	/** @return {@code true} if this session belongs to a logged in user ({@link #hasUser()}). */
	public boolean isUserSession() {
		return hasUser();
	}

	@Override
	public InetAddress getClientAddress() {
		return clientAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Gets if the user ID ID of this session matches with the given user ID.
	 * @param accountId The user ID ID to check.
	 * @return {@code true} if the given user ID ID is equal to the one of this session,
	 * {@code false} otherwise (including if {@code accountId} is {@code null}).
	 */
	public boolean isUserId(Long accountId) {
		if(accountId == null) {
			return false;
		}
		// A null account ID, or a session without a user, never matches.
		return userId != null && userId.getId().equals(accountId);
	}

	/**
	 * Gets if the SecSign ID of this session matches the given one (ignoring case).
	 * @param secSignIdApp The SecSign ID to check.
	 * @return {@code true} if the given SecSign ID is equal to the one of this session,
	 * {@code false} otherwise (including if this session has no SecSign ID).
	 */
	public boolean isSecSignId(String secSignIdApp) {
		if(secSignId != null) {
			return secSignId.getSecSignIdName().equalsIgnoreCase(secSignIdApp);
		} else {
			return false;
		}
	}

	@Override
	public boolean isHttpAuthSession() {
		// Requires both a loaded user and a ServerSession subclass.
		return userId != null && this instanceof ServerSession;
	}

	public boolean isPrivilegedUser() {
		// Only user ID type 1 counts as privileged.
		return userId != null && SoapRequestUtils.bothNonNullEqual(userId.getUserIdTypeId(), Long.valueOf(1L));
	}

	@Override
	public boolean isAnyUserSession() {
		return isHttpAuthSession() || isPrivilegedUser();
	}

	@Override
	public abstract int getType();

	public static String describeType(int type) {
		switch(type) {
			case 19:
				return "SecSign ID HTTP Auth Server Session";
			case 1:
				return "SecSign ID Dashboard Session";
			case 3:
				return "SAML Session";
			case 16:
				return "Enrollment Session";
			case 14:
				return "Login/Onboarding Session";
			case 17:
				return "Change Mobile Phone Number Session";
			case 11:
				return "SignUp Session";
			case 15:
				return "Reset Password Session";
			case 12:
				return "SecSign ID Temp Password App Onboarding Session";
			case 18:
				return "Login User Enumeration Prevention Session";
			case 7:
				return "Identity Broker OIDC Session";
			case 9:
				return "Identity Broker SAML Session";
			case 6:
				return "SecSign ID Signature Portal External Session";
			case 24:
				return "SecSign ID Signature Portal External Permalink Session";
			case 10:
				return "SecSign ID Signature Portal Sig Validator External Session";
			case 26:
				return "Org Scheduler Server Session";
			case 25:
				return "SecSign ID Portal External Session";
			case 22:
				return "Softkey Download External Session";
			case 2:
				return "OpenID Connect Session";
			case 8:
				return "PSD2 OpenID Connect Session";
			case 21:
				return "eID Server Session";
			case 13:
				return "Smartcard Renewal External Session";
			default:
				return "Unknown Session Type (" + type + ")";
		}
	}

	/**
	 * Gets if the given session is an external session. Must not be {@code null}.
	 * @param session The session to check. Must not be {@code null}.
	 * @return {@code true} if the session is an external session,{@code false} otherwise. Never {@code null}.
	 */
	public static boolean isExternalSession(AbstractServerSession session) {
		Objects.requireNonNull(session, "Cannot check session type for external session. Session is null");
		return isExternalType(session.getType());
	}

	public static boolean isExternalSession(SecSignSession session) {
		Objects.requireNonNull(session, "Cannot check session type for external session. Session is null");
		return isExternalType(session.getType());
	}

	/**
	 * Gets if the given session type is an external session.
	 * @param type The session type. Must not be {@code null}.
	 * @return {@code true} if the session is an external session,{@code false} otherwise. Never {@code null}.
	 */
	private static boolean isExternalType(int type) {
		return type == 6 || type == 24 || type == 10;
	}

	/**
	 * Gets if the given session is an brokered session.
	 * @param session The session to check. Must not be {@code null}.
	 * @return {@code true} if the session is an broker session,{@code false} otherwise. Never {@code null}.
	 */
	public static boolean isIdentityBrokerSession(AbstractServerSession session) {
		Objects.requireNonNull(session, "Cannot check session type for identity broker session. Session is null");
		return session.getType() == 7 || session.getType() == 9;
	}

	/**
	 * Gets whether this session is active.
	 * @return {@code true} if this session is active, {@code false} otherwise.
	 */
	@Override
	public boolean isActive() {
		return getStatus() == 0;
	}

	/**
	 * The numeric status of the server session.
	 * @return The status of the server session.
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * Marks this session active, or ended; ending this way keeps its resources (see {@link #end()}).
	 */
	public void setActive(boolean active) {
		status = active ? 0 : 1;
	}

	/** Marks this session active; the same as {@code setActive(true)}. */
	public void markActive() {
		setActive(true);
	}

	public String getStatusName() {
		String result;
		switch(status) {
			case 0:
				result = "STATUS_ACTIVE";
				break;
			case 1:
				result = "STATUS_ENDED";
				break;
			case 2:
				result = "STATUS_EXPIRED";
				break;
			default:
				result = "STATUS_UNKNOWN";
				break;
		}
		// Example: status 2 gives "STATUS_EXPIRED(2)". Unlisted values keep their number after
		// STATUS_UNKNOWN.
		return result + "(" + status + ")";
	}

	/**
	 * Ends this session (sets the status to ended).
	 * This method clears (frees) all resources like caches in order to minimize memory wastage.
	 */
	public void end() {
		Logger.logInfo("Set status of session '" + getSessionId() + "' to 'ended'.");
		status = 1; // ended
		clearUser();
		releaseResources();
	}

	/**
	 * Ends this session (sets the status). Also clears all resources like caches.
	 * This method clears (frees) all resources like caches in order to minimize memory wastage.
	 */
	public void endSession() {
		// Unlike end(), this logs only on the first transition to ended, so repeated calls stay
		// quiet.
		if(status != 1) {
			Logger.logInfo("Set status of session '" + getSessionId() + "' to 'ended'.");
			status = 1; // ended
		}
		clearUser();
		releaseResources();
	}

	/**
	 * Marks this session expired, so it takes no further requests. Also clears all resources like caches.
	 */
	public void expire() {
		status = 2; // expired
		clearUser();
		releaseResources();
	}

	/** Same as {@link #expire()}. */
	public void invalidate() {
		expire();
	}

	private final void clearUser() {
		secSignId = null;
		userId = null;
	}

	protected void releaseResources() {
		clearUser();
		authSession = null;
		clearMap(attributes);
		clearCollection(oldAuthSessions);
		clearMap(mapAttributes);

		// Get cache manager and clears all caches linked to this session
		CacheManager.getInstance().clearSession(getCurrentOrgId(), getSessionId());
	}

	private static void clearCollection(Collection<?> aCollection) {
		if(aCollection != null) {
			aCollection.clear();
		}
	}

	private static void clearMap(Cache<?, ?> aCache) {
		if(aCache != null) {
			aCache.clear();
		}
	}

	private static void clearMap(Map<?, ?> aMap) {
		if(aMap == null) {
			return;
		}
		aMap.clear();
	}

	/**
	 * Gets the name of the session, used as the name of the session cookie.
	 * @return The name of the session.
	 */
	protected abstract String getSessionName();

	public void refresh() {
		// A remaining time of 0 still counts as alive and extends the session. Only a negative
		// value ends it.
		if(getRemainingTime() > -1) {
			lastActivity = System.currentTimeMillis();
		} else {
			endSession();
		}
	}

	/** Marks the session as active, see {@link #refresh()}. */
	public void touch() {
		refresh();
	}

	final long getRemainingTime() {
		// Both sessionTimeout and the result are in seconds. Example: timeout 1800, idle for
		// 1,900,000 ms gives 1800 - 1900 = -100.
		return sessionTimeout - ((System.currentTimeMillis() - lastActivity) / 1000L);
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getExpiryTime() {
		// When the session has already timed out, the remaining time is negative and this returns
		// a time in the past.
		return new Date().getTime() + (getRemainingTime() * 1000L);
	}

	/**
	 * Binds the given authentication session to this session.
	 * @param authSession The authentication session to bind. Must not be {@code null}.
	 * @throws IllegalArgumentException If a pending authentication session is already bound or the given one belongs to a different org.
	 */
	public void bindAuthSession(AuthSession2 authSession) {
		// Setting comes first, so the pending and org checks run before the auth session is tagged
		// with this server session's ID.
		setAuthSession(authSession);
		getAuthSession().setServerSessionId(getSessionId());
	}

	/**
	 * Cancels the current authentication session (by calling the auth service) and removes it from the session.
	 * @param appContext The current app context. Must not be {@code null}.
	 * @param dbCon The db connection. Must not be {@code null}.
	 */
	public void cancelAuthSession(AppContext appContext, Connection dbCon) {
		if(getAuthSession() != null) {
			AuthSession2 authSession = getAuthSession();
			int status = authSession.getStatus();
			// Only pending authentication sessions are cancelled at the auth service
			if(status == 0 || status == 1 || status == 7) {
				String message = "SecSign ID " + getSessionTypeLabel();
				try {
					appContext.getAccountService().notifyAuthSession(authSession.getAuthSessionId(), null, message, getCurrentOrgId(), dbCon);
				} catch(Exception e) {
					Logger.logException(e);
				}
			}
			clearAuthSession();
		}
	}

	/**
	 * Gets the authentication (LDAP login or SecSign ID acceptance request/login request) session this session may be bound to.
	 * @return The authentication session this session is bound to or {@code null} if there is none.
	 */
	public AuthSession2 getAuthSession() {
		return authSession;
	}

	/**
	 * Sets the Auth Session that shall be bound to this session.
	 * A previously bound authentication session must be finalized before setting a new session.
	 * @param authSession The authentication session to set or {@code null} or remove a current value.
	 * @throws IllegalArgumentException If the current authentication session is still pending or the given one belongs to a different org.
	 */
	public void setAuthSession(AuthSession2 authSession) {
		// Statuses 0, 1 and 7 are treated as pending and block replacement. Any other status is
		// archived first.
		if(this.authSession != null) {
			int status = this.authSession.getStatus();
			if(status == 0 || status == 1 || status == 7) {
				// Only finalized sessions can be stored in this list
				throw new IllegalArgumentException("Cannot set authentication session in server session. Session is already bind to an authentication session.");
			} else {
				archiveAuthSession();
			}
		}
		// The previous session is archived before this org check. A rejected new session therefore
		// leaves no auth session bound.
		if(authSession != null && !SoapRequestUtils.equalsNullSafe(authSession.getOrgId(), getCurrentOrgId())) {
			throw new IllegalArgumentException("Cannot set authentication session in server session. Authentication session is belongs to a different org.");
		}
		this.authSession = authSession;
	}

	public long getAuthSessionId() {
		// Returns 0 when no auth session is bound.
		return authSession == null ? 0 : authSession.getAuthSessionId();
	}

	/**
	 * Moves the current (finalized) authentication session into the set of old authentication sessions.
	 */
	private final void archiveAuthSession() {
		// Archived auth sessions are kept in oldAuthSessions until releaseResources clears them.
		if(authSession == null) {
			return;
		}
		int status = authSession.getStatus();
		if(status == 0 || status == 1 || status == 7) {
			//permitted only finalized sessions
			throw new IllegalArgumentException("Cannot store authentication session in set of old accepted or canceled sessions in server session."
					+ "Session state is " + MessageNames.getSessionStateName(status) + ". ");
		} else {
			if(oldAuthSessions == null) {
				oldAuthSessions = new HashSet<>();
			}
			oldAuthSessions.add(authSession);
		}
		authSession = null;
	}

	@Nullable
	@Override
	public SecSignIDUse getUseType() {
		return secSignIdUse;
	}

	@Override
	public String toString() {
		return "id:" + getSessionId() + ",user:" + getUserName() + ",type:" + describeType(getType()) + ",httpcauth:" + isHttpAuthSession();
	}

	/** Same as {@link #getType()}. */
	public int getSessionType() {
		return getType();
	}

	@NotNull
	public final String getSessionTypeLabel() {
		return describeType(getType());
	}

	@Override
	public boolean authenticate(@NotNull String[] permissionList, AppContext appContext, Connection dbCon) {
		return hasAnyPermissionList(Arrays.asList(permissionList), appContext, dbCon);
	}

	public boolean hasAnyPermissionList(@NotNull List<String> permissionArray, AppContext appContext, Connection dbCon) {
		// An empty list grants nothing. appContext must also be a ProviderSupplier, or the cast
		// fails.
		for(String permission : permissionArray) {
			if(verifyCredentials(permission, (ProviderSupplier) appContext, dbCon)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAllPermissions(@NotNull String[] permissions, AppContext appContext, Connection dbCon) {
		// An empty array grants everything.
		for(String permission : permissions) {
			if (!verifyCredentials(permission, (ProviderSupplier) appContext, dbCon)) {
				return false;
			}
		}
		return true ;
	}

	@Override
	public boolean verifyCredentials(String dotComName, ProviderSupplier serviceProviderSupplier, Connection dbCon) {
		ProcessSnapshot processSnapshot = checkPermission(dotComName, serviceProviderSupplier, dbCon);
		if(processSnapshot == null) {
			return false;
		}
		return processSnapshot.isNotifyingAndActive();
	}

	/**
	 * Checks permissions for a specific dotComName for the user of this session.
	 * @param dotComName DPA name to check.
	 * @param serviceProviderSupplier The provider supplier.
	 * @param dbCon DB Connection.
	 * @return The cached or newly determined ProcessSnapshot, or {@code null} on error.
	 */
	private final ProcessSnapshot checkPermission(@NotNull String dotComName, ProviderSupplier serviceProviderSupplier, Connection dbCon) {
		ProcessSnapshot processSnapshot = null;

		UserId userIdBo = this.userId;
		Long userIdId = userIdBo == null ? null : userIdBo.getId();

		processSnapshot = ProcessCache.getFromSession(dotComName, this);
		if(processSnapshot != null) {
			// These messages are built only when the logger's maximum level is at least 60, which
			// avoids string concatenation on every cache hit.
			if(Logger.getInstance().getMaxLogType() >= 60) {
				if(processSnapshot.isNotifyingAndActive()) {
					Logger.logFine("Allowed " + dotComName + " for userID " + userIdId + " because the permission of " + processSnapshot.getCreatedAt() + " was found in the cache.");
				} else {
					Logger.logFine("Forbidden permission of " + dotComName + " for userID " + userIdId + " because the permission of " + processSnapshot.getCreatedAt() + " was found in the cache.");
				}
			}
			return processSnapshot;
		} else if(!ProcessCache.checkAndRecord(dotComName, serviceProviderSupplier)) {
			return ProcessCache.getEmptyProcess();
		}

		if(!OrgTenantUtils.isUsernameTaken(dotComName, getCurrentOrgId(), dbCon)) {
			Logger.logFine("No access rights for UserID " + userIdId + " to " + dotComName + " due to a restricting inheritable config.");
			// A denial caused by the org restriction is cached like any other result, so later
			// checks in this session stop at the cache lookup.
			return ProcessCache.putCached(dotComName, new ProcessSnapshot(null, false, true), this);
		}

		// Get the container in the cache manager. Use the session as instance identifier.
		try {
			Cache requestCache = CacheManager.getInstance().getOrCreateSessionCache(this, String.class, UserGroupMap.class);

			String cacheKey = "userIsMemberIn";

			UserGroupMap userGroups;
			boolean groupAncestorsFoundInCache = false;

			Optional<?> userIsMemberInFromCache = requestCache.find(cacheKey);
			if(userIsMemberInFromCache.isPresent()) {
				userGroups = (UserGroupMap)userIsMemberInFromCache.get();
				groupAncestorsFoundInCache = true;
			} else {
				userGroups = new UserGroupMap();

				// Push to session cache all group IDs to which this user is belonged
				List<UserGroup> groups = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByUserIdWithOptions(userIdId, true, false, dbCon);
				for (UserGroup userModel : groups) {
					userGroups.put(userModel.getId(), userModel);
				}

				requestCache.put(cacheKey, userGroups);
			}

			// sharedCache is static, so this resolved data-process map is shared by every session
			// in the process, not just this one.
			Map<String, Entity> processServiceCacheContainer = sharedCache.find("dataProcessBoCacheMap").orElseGet(() -> sharedCache.put("dataProcessBoCacheMap", Collections.synchronizedMap(new HashMap<>())));
			Cache processAccessCache = CacheManager.getInstance().getOrCreateSessionCache(this, String.class, BoByNameMap.class);
			Map<String, AbstractTransferObject> hierarchyCacheContainer = (Map<String, AbstractTransferObject>)processAccessCache.find("procAccessBoCacheMap").orElseGet(() -> (BoByNameMap)processAccessCache.put("procAccessBoCacheMap", new BoByNameMap()));

			DataProcessService dataProcessService = BusinessLogicRegistry.getInstance(DataProcessService.class);

			// Check the external group memberships of the user
			String userName = getSecSignId();
			// A result from the external directory check takes precedence. The group check below
			// runs only if this step produced no snapshot, either because there is no user name or
			// because the check threw.
			if (StringUtils.hasText(userName)) {
				try {
					UserGroupIpRange searchDummyUr = new UserGroupIpRange();
					List<UserGroupIpRange> ranges = BusinessLogicRegistry.getInstance(UserGroupIpRangeDao.class).find(searchDummyUr, dbCon);
					// Determine whether the user is granted access in the given org
					boolean rkResult = UserGroupResolver.fromCache(this, userIdBo.getOrgId()).selectAll().checkGrantingUser(userName, dotComName, this.clientAddress, ranges, dbCon, false);
					DataProcess dataProcess = (DataProcess)dataProcessService.resolveDotComName(dotComName, processServiceCacheContainer, dbCon);
					processSnapshot = new ProcessSnapshot(dataProcess, rkResult, true);
				} catch (Exception ai) {
					Logger.logException(ai, "Cannot get external usergroups");
				}
			}

			// Parent groups are added only when the membership map was freshly loaded. On a cache
			// hit the map is used as it was cached.
			if(!groupAncestorsFoundInCache && userIdBo != null) {
				// Get parent groups if not already queried
				List<UserGroup> parents = BusinessLogicRegistry.getInstance(GenGrpHierarchyDao.class).getParentUserGroups(new ArrayList<>(userGroups.keySet()), userIdBo.getOrgId(), dbCon);
				for(UserGroup group : parents) {
					userGroups.put(group.getId(), group);
				}
			}

			UserIdService2 userIdService = BusinessLogicRegistry.getInstance(UserIdService2.class);
			DataProcess dp = (DataProcess)dataProcessService.resolveDotComName(dotComName, processServiceCacheContainer, dbCon);
			if (processSnapshot == null) {
				// Check organization & controlling
				processSnapshot = userIdService.checkGroupsAccess(userGroups.values(), dp, this.clientAddress, hierarchyCacheContainer, dbCon);
			}
			if(!processSnapshot.isNotifyingAndActive()) {
				Logger.logFine("No access rights for UserID " + userIdId + " to " + dotComName);
			}

			Logger.logFine("Permission for UserID " + userIdId + " to access the data process " + dotComName + " put into the cache.");
			ProcessCache.putCached(dotComName, processSnapshot, this);
		} catch (Exception ai) {
			Logger.logException(ai, "Error when checking the access right for UserID " + userIdId + " to " + dotComName + ". Denying access.");
		}

		return processSnapshot;
	}

	@Override
	public Certificate getCertificate() {
		return null;
	}

	public void putCachedMap(String key, Map<String, ?> value) {
		// A null key or value is silently ignored.
		if(key == null || value == null) return;
		mapAttributes.put(key, value);
	}

	/**
	 * Checks whether the cache has an extra result set associated with this {@code key}.
	 * @param key The unique key identifying the result set. Must not be {@code null}.
	 * @return {@code true} if the cache has a data associated with this {@code key}, {@code false} otherwise. Never {@code null}.
	 */
	public boolean hasCachedMap(String key) {
		return mapAttributes.containsKey(key);
	}

	public Map<String, ?> getCachedMap(String key) {
		return mapAttributes.get(key);
	}

	public void removeCachedMap(String key) {
		mapAttributes.remove(key);
	}

	/**
	 * Gets if the session user may assign the given user role.
	 * @param userIdType The user role name
	 * @return {@code true} if the user role is allowed, {@code false} otherwise.
	 */
	public boolean hasRestPermission(String userIdType, AppContext appContext, Connection dbCon) {
		if(verifyCredentials("welroren.secsignid.rest.v1.SecSignId.updateUserRole", (ProviderSupplier) appContext, dbCon)) {
			return true;
		} else if(verifyCredentials("welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole", (ProviderSupplier) appContext, dbCon)) {
			// With only the tenant permission, the role is allowed only if OrgTenantUtils accepts
			// its name.
			return OrgTenantUtils.isAllowedName(userIdType);
		} else
			return false;
	}

	public boolean canUpdateUserRole(Long userTypeGroupId, AppContext appContext, Connection dbCon) throws StatusException, SQLException {
		if(verifyCredentials("welroren.secsignid.rest.v1.SecSignId.updateUserRole", (ProviderSupplier) appContext, dbCon)) {
			return true;
		} else if(verifyCredentials("welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole", (ProviderSupplier) appContext, dbCon)) {
			// The group is looked up within this session's org, and its name then goes through the
			// same permission check.
			UserGroup userGroup = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByIdAndOrg(userTypeGroupId, getCurrentOrgId(), dbCon);
			return hasRestPermission(userGroup.getName(), appContext, dbCon);
		} else {
			return false;
		}
	}

	/**
	 * Checks a data process right of the session user, as {@link #verifyCredentials} does. The
	 * context is the application context under whichever of its types the caller holds it; one
	 * that is no ProviderSupplier is replaced by the running application context.
	 * @param dataProcessName The full name of the data process, e.g. "welroren.secsignid.rest.v1.SecSignId.getUserDetails".
	 * @param context The application context.
	 * @param dbCon DB Connection.
	 * @return {@code true} if the user has the right, {@code false} otherwise.
	 */
	public boolean hasPermission(String dataProcessName, Object context, Connection dbCon) {
		ProviderSupplier supplier = context instanceof ProviderSupplier ? (ProviderSupplier) context : AppContext.getInstance();
		return verifyCredentials(dataProcessName, supplier, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean isAllowed(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/**
	 * Checks several data process rights of the session user.
	 * @return {@code true} if the user has at least one of the rights.
	 */
	public boolean isAllowed(String[] dataProcessNames, Object context, Connection dbCon) {
		for (String dataProcessName : dataProcessNames) {
			if (hasPermission(dataProcessName, context, dbCon)) {
				return true;
			}
		}
		return false;
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean hasAccess(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean checkAccess(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean checkPermission(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean hasRight(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean checkRight(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean isPermitted(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** Same as {@link #hasPermission(String, Object, Connection)}. */
	public boolean checkDataPermission(String dataProcessName, Object context, Connection dbCon) {
		return hasPermission(dataProcessName, context, dbCon);
	}

	/** @return The user name of the session, as {@link #getUserName()}. */
	public String getCurrentUserName() {
		return getUserName();
	}

	/** @return The user name of the session, as {@link #getUserName()}. */
	public String getName() {
		return getUserName();
	}

	/**
	 * @return The user name of the session, as {@link #getUserName()}; before a user is known, the
	 *         login name given to the session (null when none was given).
	 */
	public String getLoginName() {
		return secSignId != null || userId != null ? getUserName() : loginName;
	}

	/** @return The SecSign ID of the session, as {@link #getSecSignId()}. */
	public String getSecSignIdName() {
		return getSecSignId();
	}

	/** @return The SecSign ID of the session, as {@link #getSecSignId()}: the login a password is checked for. */
	public String getLoginId() {
		return getSecSignId();
	}

	/** @return {@code true} unless the session was opened through a portal link, whose rights come from its portfolio. */
	public boolean isPermissionCheckRequired() {
		return !isPortalSession();
	}

	/**
	 * Drops the bound authentication session, e.g. after it was cancelled. A finalized one is
	 * archived; a pending one (0, 1, 7) is only unbound.
	 */
	public void clearAuthSession() {
		if(authSession == null) {
			return;
		}
		int status = authSession.getStatus();
		if(status == 0 || status == 1 || status == 7) {
			authSession = null;
		} else {
			archiveAuthSession();
		}
	}

	/** @return {@code true} once {@link #login(Connection)} has completed. */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** @return {@code true} if the session is logged in and still active. */
	public boolean isAuthenticated() {
		return loggedIn && isActive();
	}

	/** @return {@code true} if the session is no longer active (ended or expired) and takes no further logins. */
	public boolean isLocked() {
		return !isActive();
	}

	/** @return {@code true} if the session was logged in through a PIN account (the last SecSign ID use names a PIN user). */
	public boolean isPinSession() {
		return secSignIdUse != null && secSignIdUse.getPinUserIdId() != null;
	}

	/** @return The SecSign ID the session is signed in with, or {@code null} while not logged in. */
	@Nullable
	public SecSignID getSignedInSession() {
		return loggedIn ? secSignId : null;
	}

	/** @return The SecSign ID of the session, as {@link #getSecSignId()}. */
	public String getLoggedInSecSignId() {
		return getSecSignId();
	}

	/** @return The UserID of the session user, as {@link #getUserIdObject()}. */
	public UserId getUserId() {
		return getUserIdObject();
	}

	/** @return This session as login session, or {@code null} if it is none; the REST handler updates it before the login. */
	public AuthSession getLoginSession() {
		return this instanceof AuthSession ? (AuthSession) this : null;
	}

	/** @return Where the user came from before the login (the redirect target of the login session), or {@code null}; the REST handler redirects there. */
	public String getLoginRedirectTarget() {
		AuthSession loginSession = getLoginSession();
		return loginSession != null ? loginSession.getRedirectTarget() : null;
	}

	/**
	 * @return Whether error texts are shown to the user of this session: the "show clearer errors" setting of its org.
	 */
	public boolean shouldReportErrors(AppContext appContext, Connection dbCon) {
		try {
			UserConfig config = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(getOrgId());
			return config != null && Boolean.TRUE.equals(config.getShowClearerErrors());
		} catch (SQLException e) {
			Logger.logException(e, "Could not read the user settings of org " + getOrgId());
			return false;
		}
	}

}
