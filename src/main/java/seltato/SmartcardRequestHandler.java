/*
 * Common base for REST handlers that deal with smartcards. It reads paging and an owner filter
 * from the request, turns a renewal or soft key download ticket into a session, searches for
 * certificate candidates and assembles smartcard profile details. An owner search merges two
 * sources into one map keyed by username: the local database first, then each LDAP directory the
 * session user may search. A candidate is kept only if it belongs to one of the user's admin
 * groups and, when asked, its LDAP account is not disabled. Profile details combine the smartcard
 * profile, its PIN letter and its certificate profile mappings into one nested map.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;

public abstract class SmartcardRequestHandler extends RestRequestHandler
{
	/** The most entries and the first entry of a list answer, as prepare reads them from the request. */
	protected Long resultListMaxLen;
	protected Long resultListStartIndex;

	/** The owner (user id) a list is filtered by, null for all. */
	private Long filterOwnerId;

	/**
	 * Reads what every request of the resource may carry: the paging of a list answer and the
	 * owner the list is filtered by ("filterOwnerId").
	 */
	protected void prepare(final AppContext dbSession, final Connection connection) throws ErrorCodeException
	{
		// Paging is read first, so these fields are set even when the owner filter below fails to
		// parse.
		resultListStartIndex = getResultListStartIndex();
		resultListMaxLen = getResultListMaxLen();
		final String owner = getParameter("filterOwnerId");
		try
		{
			// A blank or absent value means no filter. Spaces are trimmed, so " 42 " filters by
			// 42, while "abc" ends the request with status 400.
			filterOwnerId = StringUtils.isBlank(owner) ? null : Long.valueOf(owner.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ErrorCodeException("The owner id '" + owner + "' to filter by is no number.", 400, e);
		}
	}

	/**
	 * Null until prepare has run, and still null afterwards when no owner was given.
	 */
	protected Long getFilterOwnerId()
	{
		return filterOwnerId;
	}

	/**
	 * The resource the session itself stands for, without a path parameter: the soft key of a
	 * download ticket; null for other sessions.
	 */
	protected SoftkeyDownloadTicket getSubResource()
	{
		return accessChecker instanceof SoftkeyDownloadSession ? ((SoftkeyDownloadSession) accessChecker).getSessionData() : null;
	}

	/**
	 * Reads the parameter through getParameter and, only when that gives null, asks the request's
	 * getParameterValues for the same name; the soft key code below uses the same two-step lookup.
	 */
	protected String getRenewalAuthCode()
	{
		final String value = getParameter("renewalAuthCode");
		if (null == value)
		{
			return getRequest().getParameterValues("renewalAuthCode");
		}

		return value;
	}

	protected String getSoftkeyDownloadAuthCode()
	{
		final String value = getParameter("softkeyDownloadAuthCode");
		if (null == value)
		{
			return getRequest().getParameterValues("softkeyDownloadAuthCode");
		}

		return value;
	}

	/**
	 * The HTML view of the result; the handlers that render HTML override it.
	 */
	public StringBuilder renderHtml()
	{
		return null;
	}

	/**
	 * The view is whatever renderHtml returns, so a handler that does not override renderHtml
	 * produces a null view.
	 */
	@Override
	public StringBuilder buildView()
	{
		return renderHtml();
	}

	/**
	 * Without a session there is no user. Sessions of type 13 or 22 count as logged in without
	 * calling hasUser; every other type answers through hasUser.
	 */
	@Override
	public boolean hasLoggedInUser()
	{
		if (serverSession != null)
		{
			if (serverSession.getType() == 13
					|| serverSession.getType() == 22)
			{
				return true;
			}
			return serverSession.hasUser();
		}
		return false;
	}

	/**
	 * Sets serverSession from a ticket parameter. A renewal code wins when both codes are sent,
	 * and with neither nothing changes. A session of the matching kind holding the same ticket is
	 * kept; one holding another ticket is dropped and a new one is opened from the ticket store.
	 * Any other existing session makes the request fail with 409.
	 */
	protected void resolveExternalSmartcard(final AppContext dbSession, final Connection connection)
		throws ErrorCodeException
	{
		String ticket = getRenewalAuthCode();
		String softkeyTicket = getSoftkeyDownloadAuthCode();
		if (ticket != null)
		{
			if (serverSession != null)
			{
				if (serverSession instanceof SmartcardRenewalSession)
				{
					// Clearing the session here is what makes the block below open a new one for
					// the presented ticket.
					if (!((SmartcardRenewalSession) serverSession)
							.getTicketValue().equals(ticket))
					{
						serverSession = null;
					}
				}
				else
				{
					throw new ErrorCodeException(
							"You must logout first to process the external smartcard renewal request",
							409, this.getFullPath());
				}
			}

			// The session is still set at this point only when the existing renewal session holds
			// the same ticket, and it is then reused as is.
			if (serverSession == null)
			{
				RenewalTicket currentTicket = SmartcardRenewalStore
						.getInstance().lookupTicket(ticket, connection);

				serverSession = openSessionWithAuth(currentTicket);

				return;
			}
		}
		else if (softkeyTicket != null)
		{
			// Same rules as the renewal branch, applied to SoftkeyDownloadSession and the soft key
			// ticket store.
			if (serverSession != null)
			{
				if (serverSession instanceof SoftkeyDownloadSession)
				{
					if (!((SoftkeyDownloadSession) serverSession)
							.getTicket().equals(softkeyTicket))
					{
						serverSession = null;
					}
				}
				else
				{
					throw new ErrorCodeException(
							"You must logout first to process the external sotkey download request",
							409, this.getFullPath());
				}
			}

			if (serverSession == null)
			{
				SoftkeyDownloadTicket currentSDTicket = SoftkeyDownloadTicketStore
						.getInstance().openSession(softkeyTicket, connection);

				serverSession = openSessionWithAuth(currentSDTicket);

				return;
			}
		}
	}

	/**
	 * Returns an empty map without any lookup when the name parameter is empty. Otherwise the
	 * search always covers all fields and all user uses and is restricted to the session user's
	 * admin groups. The result is sorted locally whenever no sort column is given.
	 */
	protected Map<String, Object> searchSmartcardOwners(final AppContext dbSession, final Connection connection)
    	throws ErrorCodeException
    {
        final String searchstring = getParameter("name");

        if (StringUtils.isEmpty(searchstring))
        {
            return new HashMap<>();
        }

        final String sortByColumn = getParameter("sortByColumn");
        final boolean sortResultLocalLy = StringUtils.isEmpty(sortByColumn);

        // Only an explicit true turns on the disabled-account check; null and false leave it off.
        final Boolean forbidRevokedLdapUsers = getBoolValue("forbidRevokedLdapUser");

        final RegistAuthDao registAuthDao = new RegistAuthDao(dbSession, null);
		final List<Long> ldapDirIds;
		try
		{
			//get the IDs of the LDAP directories which the session user may search to selected intended smartcard owners
			ldapDirIds = registAuthDao.findLdapDirectoryIds(getSessionUserId(), getSessionOrgId(), serverSession, connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search: " + e.getMessage(), 500, e);
		}

		Logger.logVerbose("The session user may search in the following LDAP directories to issue certificates: " + ldapDirIds);

		// The 400 is thrown before any search runs, so without a searchable LDAP directory neither
		// the local database nor LDAP is queried.
		if (null == ldapDirIds || ldapDirIds.isEmpty())
		{
			String s = "Cannot search the intended smartcard owner '" + searchstring + "' since "
					+ "the current user is not assigned to the administrator user group of any registration auhority that may search at any LDAP server.";
			throw new ErrorCodeException(s, 400);

		}

		return searchCertificateCandidates(
				searchstring,
				true, //searchAllValues
				true, //searchAllUserUses
				sortByColumn,
				sortResultLocalLy,
				Boolean.TRUE.equals(forbidRevokedLdapUsers),
				true, //restrictToUserGroups
				dbSession,
				ldapDirIds,
				connection);
    }

	/**
	 * @param searchString Search string to find the candidate.
	 * @param searchAllValues Search also in the user's first names and last name, not only usernames.
	 * @param searchAllUserUses If enabled, not only the user uses in scope of the specified orgId will be searched.
	 * @param sortByColumn Name of the profile field to sort by.
	 * @param sortResultLocalLy Instruct a local sort of the merged result.
	 * @param checkAdDisabled If enabled, the method will check that the certificate candidate is not disabled in the AD.
	 * @param restrictToUserGroups True if the returned candidates must be members of the usergroups
	 *  of the session user
	 * @param dbSession DB session.
	 * @param ldapDirIds IDs of the LDAP directories to search.
	 * @param connection Connection to the SecSign ID database.
	 * @return A result from the directory services, consisting of a map containing all the candidates fulfilling the criteria.
	 */
	protected Map<String, Object> searchCertificateCandidates(
			final String searchString, final boolean searchAllValues, final boolean searchAllUserUses,
			final String sortByColumn, final boolean sortResultLocalLy,
			final boolean checkAdDisabled, final boolean restrictToUserGroups, final AppContext dbSession,
			final List<Long> ldapDirIds,
			final Connection connection) throws ErrorCodeException
	{
		// Keyed by username in insertion order: local matches first, then LDAP matches directory
		// by directory. An LDAP user whose username matches an earlier entry overwrites its fields
		// but keeps its position. E.g. local "anna" followed by LDAP "anna" leaves a single "anna"
		// entry, still first, holding the LDAP data.
		final Map<String, Map<String, Object>> searchResult = new LinkedHashMap<>();

		RegistAuthDao registAuthDao = new RegistAuthDao(dbSession, null);

		//get the administrator groups of which the session user is member
		//for which he will be allowed to issue certificates
		List<GenericUserGroup> userGroups;
		Map<Long, DirectoryGroup> directoryGroupById;
		// The admin groups and the directory group index are loaded only when results are filtered
		// by group; otherwise both stay null and the membership checks below are skipped.
		if (restrictToUserGroups)
		{
			try
			{
				userGroups = registAuthDao.findAdminUserGroups(getSessionUserId(), getSessionOrgId(), serverSession, connection);
			}
			catch (Exception e)
			{
				throw new ErrorCodeException("Could not look up the usergroups for whose members the session user is allowed to issue certificates: " + e.getMessage(), 500, e);
			}
			Logger.logTrace("The session user is allowed to issue certificates to members of the usergroups: " + userGroups);
			// If the org's settings are missing from the context, the context is refreshed before
			// the group resolver for that org is used.
			if (dbSession.getOrgSettings(getSessionOrgId()) == null)
			{
				dbSession.refresh();
			}
			Set<DirectoryGroup> allDirectoryGroups;
			try
			{
				allDirectoryGroups = UserGroupResolver
						.fromCache(serverSession, getSessionOrgId())
						.selectAll()
						.findAllGroups(connection, true);
			}
			catch (StatusException e)
			{
				throw new ErrorCodeException("Could not instantiate the directory services to search users to issue certificates for them: " + e.getMessage(), 500, e);
			}

			directoryGroupById = new HashMap<>();
			for (DirectoryGroup group : allDirectoryGroups)
			{
				// Groups without an id are left out of the index; when a group id appears twice,
				// the last group wins.
				java.util.Optional.ofNullable(group.getGroupId()).ifPresent(groupId -> directoryGroupById.put(groupId, group));
			}
		}
		else
		{
			userGroups = null;
			directoryGroupById = null;
		}

		final SecSignIdUseService secSignIdUseService = new SecSignIdUseService(dbSession, getAuthContext());
		final IdProfileDao idProfileDao = new IdProfileDao(dbSession, getAuthContext());

		//search the local SecPKI database for users matching the search string
		try
		{
			// Searching all values uses the wider set of fields, names included; otherwise only
			// username fields are searched.
			final String[] searchFields
					= searchAllValues
					? UserSearchService.searchableFields
					: UserSearchService.usernameFields;
			// At most 150 local hits are requested, so a broad search string can leave local
			// matches out while LDAP matches are still added.
			final int maxHits = 150;
			List<AllSecSignIDUse> suitableUses =
					secSignIdUseService.searchAllSecSignIdUses(searchString, searchAllUserUses,
							searchFields, sortByColumn, true, Long.valueOf(maxHits),
							getSessionOrgId(), connection);
			for (final AllSecSignIDUse secSignIdUse : suitableUses)
			{
				final String localUserName = secSignIdUse.getUserName();

				//check whether the user profile is found in one of the
				//administrator user groups of the registration authorities for which the session user may search
				boolean localUserMemberOfAdminGroup = false;
				if (restrictToUserGroups)
				{
					// A user qualifies through the first admin group that contains them, and the
					// loop stops there. An admin group with no directory group aborts the search,
					// but only if it is reached before a match: with groups A then B and the user
					// in A, B is never checked.
					outer: for (GenericUserGroup group : userGroups)
					{
						DirectoryGroup directoryGroup = directoryGroupById.get(group.getUserGroupId());
						if (null != directoryGroup)
						{
							if (directoryGroup.isMember(localUserName, null, connection))
							{
								localUserMemberOfAdminGroup = true;
								break outer;
							}
						}
						else
						{
							throw new ErrorCodeException("Could not check if the matching local user '" + localUserName + "', '" + secSignIdUse.getEmailAddress() + " is member of the generic user group " + group.getUserGroupId() + " since there is no directory service group for it.", 500);
						}
					}
				}

				if (!localUserMemberOfAdminGroup && restrictToUserGroups)
				{
					Logger.logVerbose("The matching local user '" + localUserName + "', '" + secSignIdUse.getEmailAddress() + "' is not member of any user group for which the session user can issue certificates and will not be presented to him.");
					continue;
				}

				// The full name joins first and last name with one space; by Java string
				// concatenation a null part prints as "null".
				IdProfile idProfile = idProfileDao.getByUserIdId(secSignIdUse.getUserIdId(), connection);

				final String fullName = idProfile.getFirstName() + " " + idProfile.getLastName();
				final Map<String, Object> fieldsMap = SecPkiSessionRegistry.getInstance().getUserSearchService()
						.buildProfileMap(false, localUserName, fullName, idProfile);

				searchResult.put(secSignIdUse.getUserName(), fieldsMap);
				Logger.logVerbose("Found matching user '" + localUserName + "', '" + idProfile.getFirstName() + "', '" + idProfile.getLastName() + "', '" + secSignIdUse.getEmailAddress() + "' in SecPKI's database to create a smartcard for the user.");
			}
		}
		catch (Exception e)
		{
			throw createInternalError("Cannot search for SecSign ID '" + searchString
					+ "' in the database to create a smartcard for the user: " + e.getMessage(), e);
		}

		//search LDAP directories for users matching the search string
		for (Long ldapDirId : ldapDirIds)
		{
			// A directory whose connector cannot be obtained returns null and is skipped, so the
			// remaining directories are still searched.
			List<ExternalUserData> containedAdGroups
					= searchLdapUsers(
					searchString, ldapDirId, searchAllValues, dbSession, connection);

			if (containedAdGroups == null)
			{
				continue;
			}

			for (ExternalUserData externalUserData : containedAdGroups)
			{
				//if possible, check if the user is disabled in the AD
				if (checkAdDisabled)
				{
					// The account name is the first value of the attribute named by getUserName.
					// Each check fetches the directory's connector again through
					// isUserDisabledInAd, which fails the request when no connector is found.
					final String candidateUserName = LdapConnector.firstAttributeValue(
							externalUserData.getAttributes().get(externalUserData.getUserName()),
							externalUserData.getUserName());
					if (isUserDisabledInAd(candidateUserName, ldapDirId, connection))
					{
						Logger.logVerbose("A smartcard for the owner username '"
								+ candidateUserName
								+ "' cannot be issued since the user is disabled in the Active Directory, so the user will not be presented.");
						continue;
					}
					else
					{
						Logger.logVerbose("The intended smartcard owner's username '" +
								candidateUserName
								+ "' is not disabled in the Active Directory. So a certificate can be issued for him.");
					}
				}

				IdProfile idProfile = externalUserData.getIdProfile();

				final String userNameAttribute = externalUserData.getUserName();
				final Map<String, List<String>> ldapData = externalUserData.getAttributes();
				final String ldapUserName = LdapConnector.firstAttributeValue(
						ldapData.get(userNameAttribute),
						userNameAttribute);

				// The distinguished name lets the membership check match LDAP users by DN as well
				// as by name; local users are checked with a null DN.
				final String dn = LdapConnector.firstAttributeValue(
						ldapData.get("distinguishedName"),
						"DN");

				//check whether the user profile is found in one of the
				//administrator user groups of the registration authorities for which the session user may search
				boolean ldapUserMemberOfAdminGroup = false;
				if (restrictToUserGroups)
				{
					// Same first-match rule as the local loop, except that a failing membership
					// lookup here is also turned into a 500.
					for (GenericUserGroup group : userGroups)
					{
						DirectoryGroup directoryGroup = directoryGroupById.get(group.getUserGroupId());
						if (null != directoryGroup)
						{
							try
							{
								if (directoryGroup.isMember(ldapUserName, dn, connection))
								{
									ldapUserMemberOfAdminGroup = true;
									break;
								}
							}
							catch (Exception e)
							{
								throw new ErrorCodeException("Could not check if the matching LDAP user '" + ldapUserName + "', '" + idProfile.getEmailAddress() + " is member of the generic user group " + group.getUserGroupId() + ": " + e.getMessage(), 500, e);
							}
						}
						else
						{
							throw new ErrorCodeException("Could not check if the matching LDAP user '" + ldapUserName + "', '" + idProfile.getEmailAddress() + " is member of the generic user group " + group.getUserGroupId() + " since there is no directory service group for it.", 500);
						}
					}
				}

				if (!ldapUserMemberOfAdminGroup && restrictToUserGroups)
				{
					Logger.logVerbose("The matching LDAP user '" + ldapUserName + "', '" + idProfile.getEmailAddress() + "' is not member of any user group for which the session user can issue certificates and will not be presented to him.");
					continue;
				}

				// LDAP entries take their display name from the cn attribute, not from first and
				// last name as local users do.
				final String fullName = LdapConnector.firstAttributeValue(
						ldapData.get("cn"),
						"cn");

				final Map<String, Object> fieldsMap = SecPkiSessionRegistry.getInstance().getUserSearchService()
						.buildProfileMap(true, ldapUserName, fullName, idProfile);
				searchResult.put(ldapUserName, fieldsMap);
				Logger.logInfo("Found matching user '" + ldapUserName + "', '" + idProfile.getFirstName() + "', '" + idProfile.getLastName() + "', '" + idProfile.getEmailAddress() + "' at the LDAP server with ID "+ ldapDirId +" to create a smartcard for the user.");
			}
		}

		try
		{
			// sortResultLocalLy is true exactly when no sort column was given. In that case
			// mergeProfileMaps reorders the map using the search string; otherwise a copy in
			// insertion order is returned, with database rows in column order first and LDAP
			// entries after them.
			return sortResultLocalLy
					? SecPkiSessionRegistry.getInstance().getUserSearchService().mergeProfileMaps(searchString, searchResult)
					: new LinkedHashMap<>(searchResult);
		}
		catch (Exception e)
		{
			throw createInternalError("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the directory id is null or no connector can be obtained, and the caller
	 * then skips that directory; a failure of the search itself becomes an internal error.
	 */
	protected List<ExternalUserData> searchLdapUsers(final String searchString,
			final Long ldapDirId, final boolean searchAllValues,
			final AppContext dbSession,
			final Connection connection)
		throws ErrorCodeException
	{
		LdapConnector ldapConnector;
		try
		{
			ldapConnector = getLdapConnector(ldapDirId, connection);
		}
		catch (Exception e)
		{
			Logger.logException(e, "Could not get LDAP connectors to look up a user starting with '"
					+ searchString + "' to create a smartcard for him");
			ldapConnector = null;
		}

		if (null == ldapConnector)
		{
			return null;
		}

		Logger.logInfo("Looking for users whose username, first name, last name or e-mail address starts with '"
				+ searchString + "' at the LDAP server at " + ldapConnector.getLdapUrl()
				+ " to create a smartcard for them.");

		try
		{
			List<ExternalUserData> containedAdGroups = ldapConnector
					.searchUsers(searchString, searchAllValues);

			return containedAdGroups;
		}
		catch (Exception e)
		{
			throw createInternalError("Cannot search for SecSign ID '" + searchString
					+ "' at an LDAP server to create a smartcard for the user: " + e.getMessage(), e);
		}
	}

    /**
     * Returns null for a null directory id. The connector is fetched for the session org; if the
     * permission check with 5 on its directory fails, only a warning is logged and the connector
     * is still returned.
     */
    private final LdapConnector getLdapConnector(final Long ldapDirId, final Connection connection)
		throws ErrorCodeException
	{
		final LdapDirService ldapMapper = new LdapDirService(
				AppContext.getCurrent(), getAuthContext());

		if (null == ldapDirId)
		{
			return null;
		}

		final LdapConnector connector;
		final boolean ldapUserProfilesReadable;

		try
		{
			connector = ldapMapper.getConnectorById(ldapDirId, getSessionOrgId(), true, connection);

			ldapUserProfilesReadable = hasPermission(connector.getExtLdapDirId(),
					5, connection);
		}
		catch (Exception e)
		{
			throw createInternalError("Could not get LDAP connectors to get profile data: " + e.getMessage(), e);
		}

		if (!ldapUserProfilesReadable)
		{
			Logger.logWarning("The LDAP connector of this session is "
					+ "not configured to read user profile data.");
		}

		return connector;
	}

	/**
	 * The active LDAP connector of the given ID in the org.
	 */
	protected LdapConnector getLdapConnectorFor(final Long ldapDirId, final Long orgId, final AppContext dbSession,
			final Connection connection) throws SQLException, StatusException
	{
		// Unlike getLdapConnector, this takes the org as a parameter and lets SQL and status
		// errors reach the caller unchanged.
		return new LdapDirService(dbSession, getAuthContext()).getConnectorById(ldapDirId, orgId, true, connection);
	}

	/**
	 * Whether the LDAP directory is configured for the use case of the given ID.
	 */
	protected boolean isLdapUseCaseEnabled(final Long ldapDirId, final int useCaseId, final Connection connection)
			throws StatusException
	{
		return new LdapUseCaseService(AppContext.getCurrent(), getAuthContext()).isSuitableForUseCase(ldapDirId, useCaseId, connection);
	}

	/**
	 * A missing connector is an internal error here, unlike in searchLdapUsers where it only skips
	 * the directory; otherwise the result is the connector's answer for that account name.
	 */
	public boolean isUserDisabledInAd(final String userName, final Long ldapDirId,
			final Connection connection)
		throws ErrorCodeException
	{
		LdapConnector ldapConnector;
		try
		{
			ldapConnector = getLdapConnector(ldapDirId, connection);
		}
		catch (Exception e)
		{
			throw createInternalError("Could not get LDAP connectors to check if the user " + userName
					+ " is disabled in the Active Directory: " + e.getMessage(), e);
		}

		if (null == ldapConnector)
		{
			throw internalError("The LDAP connectors to check if the user " + userName
					+ " is disabled in the Active Directory is null.");
		}

		try
		{
			return ldapConnector.isAccountDisabled(userName);
		}
		catch (StatusException e)
		{
			throw createInternalError("Could not check at the LDAP server whether the user "
					+ userName + " is disabled in the Active Directory: " + e.getMessage(), e);
		}
	}

	/**
	 * @param smartcardProfileId ID of the smartcard profile to be looked up in the database.
	 * @param renewalTicketPresented Indicates if we are authorised via tickets.
	 * @param dbSession database session.
	 * @param connection Connection to the SecSign ID database.
	 * @return smartcard profile with all profile details in a map
	 */
	protected Map<String, Object> getSmartcardProfileDetails(final Long smartcardProfileId,
			final boolean renewalTicketPresented,
			final AppContext dbSession, final Connection connection)
		throws ErrorCodeException, SQLException, StatusException
	{
		// A presented renewal ticket skips all checks. Otherwise a session that passes
		// verifyCredentials for this operation is allowed, and any other session must be
		// authorised for this profile by SmartcardProfileService.
		if (renewalTicketPresented)
		{
			Logger.logTrace("The current session user has presented a valid smartcard renewal ticket and is " +
					"therefore allowed to request details about the smartcard profile with ID " +
					smartcardProfileId + " belonging to his own smartcard.");
		}
		else if (!serverSession.verifyCredentials("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails", dbSession, connection))
		{
			SmartcardProfileService service = new SmartcardProfileService(dbSession, getAuthContext());
			try
			{
				if (!service.isSmartcardProfileAuthorized(smartcardProfileId, serverSession
						.getUserIdObject().getUserIdId(), getSessionOrgId(), serverSession, connection))
				{
					throw new ErrorCodeException("User '"+serverSession.getUserName()+"' is not allowed to get the details of a smartcard profile.", 403);
				}
			}
			catch (Exception e)
			{
				String errorMessage = "Could not check if the user '"+serverSession.getUserName()+"' is allowed to get the details of a smartcard profile.";
				Logger.logError(errorMessage + ": " + e.getMessage());
				throw new ErrorCodeException(errorMessage, 500, e);
			}
		}


		// At most one path parameter is accepted; this check runs after authorisation, so a caller
		// is refused access before the parameter count is checked.
		if (getParamCount() > 1)
		{
			throw wrongParameterCountError();
		}

		final SmartcardProfileService service = new SmartcardProfileService(dbSession, getAuthContext());

		SmartcardProfile smartcardProfile;
        try
        {
        	smartcardProfile = service.findSmartcardProfile(smartcardProfileId, connection);
        }
        catch (Exception e)
        {
            throw new ErrorCodeException("SmartcardProfile with ID " + smartcardProfileId + " could not be found", 404, e);
        }

		final SmartCardCertProfileMapper mappingService = new SmartCardCertProfileMapper(dbSession, getAuthContext());
		final SmartCrdCertProf mapping = new SmartCrdCertProf();
		// A mapping object with only the profile id set acts as the filter that selects all
		// certificate profile mappings of this profile.
		mapping.setSmartcardProfileId(smartcardProfileId);

		List<SmartCrdCertProf> mappings;
		try
		{
			mappings = mappingService.findCertProfMappings(mapping, connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Certificate profiles assigned to the smartcard profile with ID "
					+ smartcardProfileId + " could not be found", 404, e);
		}

		Map<String, Object> smartcardProfilesMap = smartcardProfileToMap(smartcardProfile);
		RegAuthPinLetter pinLetter = null;

        // pinLetter stays null when the profile has no PIN letter id, and that null is what
        // regAuthPinLetterToMap then receives.
        if (smartcardProfile.getPinLetterId() != null)
        {
			RegAuthPinLetterService pinLetterService = new RegAuthPinLetterService(dbSession, getAuthContext());
			pinLetter = pinLetterService.getPinLetter(smartcardProfile.getPinLetterId(), smartcardProfile.getOrgId(), connection);
        }

		smartcardProfilesMap.putAll(regAuthPinLetterToMap(pinLetter));

		List<CertProfile> mappedCertProfiles;
		try
		{
			mappedCertProfiles =
					mappingService.getMappedCertProfiles(smartcardProfileId, getSessionOrgId(), connection);
		}
		catch (Exception e)
		{
			throw new ErrorCodeException("Assigned certificate profiles of the smartcard profile with ID "
					+ smartcardProfileId + " could not be found", 404, e);
		}

		// Indexing by id lets each mapping find its certificate profile directly; if an id appears
		// twice, the last profile wins.
		Map<Long, CertProfile> certProfileById = new HashMap<>();
		for (CertProfile certProfile : mappedCertProfiles)
		{
			certProfileById.put(certProfile.getId(), certProfile);
		}

		if (!mappings.isEmpty())
		{
			HashMap<String, Object> smartCardCertProfilesMap = new HashMap<>();

			int index = 0;
			// Items are keyed by their position as strings, "0", "1" and so on, in the order the
			// mappings were returned.
			for (SmartCrdCertProf mappingItem : mappings)
			{
				Map<String, Object> certProfileItem
						= smartCardCertProfToMap(mappingItem);

				CertProfile certProfile = certProfileById.get(mappingItem.getCertProfileId());
				// A mapping whose certificate profile was not found among the mapped profiles is
				// logged and still listed, without a name or details.
				if (null == certProfile)
				{
					Logger.logError("Missing CertProfile with ID "
							+ mappingItem.getCertProfileId()
							+ " to fill the list assigned to smartcard profile with ID "
							+ smartcardProfileId);
				}
				else
				{
					certProfileItem.put("certprofilename", certProfile.getName());
					certProfileItem.put("certprofiledetails",
							certProfileToMap(certProfile, null));
				}

				smartCardCertProfilesMap.put(Integer.toString(index), certProfileItem);
				index++;
			}

			smartcardProfilesMap.put("sccertprofiles", smartCardCertProfilesMap);
		}
		else
		{
			// With no mappings, an explicit null is stored under sccertprofiles rather than an
			// empty map.
			smartcardProfilesMap.put("sccertprofiles", null);
		}

		return smartcardProfilesMap;
	}
}
