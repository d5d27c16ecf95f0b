/*
 * Answers workflow participant searches by collecting users, groups, directory accounts and
 * external e-mail contacts into maps keyed by a name, each holding an attribute map with a "type"
 * and numeric "typeid". searchUser is the entry point: it calls the scope-specific searches in a
 * fixed order, and later sources overwrite earlier ones that share a key. When no sort key is
 * given, the combined values are re-keyed and ordered by PatternComparator. Every search reads the
 * caller's ids through the injected session, and the database lookups share the injected
 * connection. When the session's contingent policy is restricted and a directory id is given,
 * entries must also pass the registry's name filter.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/**
 * Request-scoped, so the injected session and connection belong to one request and are shared by
 * every method it calls.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class WorkflowParticipantSearch implements UserSearchService {

    @Injectable private AbstractServerSession session;
    @Injectable private Connection connection;
    /**
     * Decides whether the session's LDAP connector may be used to look up users; consulted only in
     * listUserDetails.
     */
    @Injectable private UserIdFlagChecker connectorTypeChecker;
    /**
     * Supplies the contingent flag, which limits searchUser to SecSign IDs and narrows the tenant
     * search in searchUsers.
     */
    @Injectable private UserConfigService2 contingentService;
    @Injectable private ContactEntrySearchService addressBookService;
    @Injectable private SecSignIdService2 secSignIdService;


    /**
     * Returns the session's account id; it is passed as the second id to the address book, contact
     * group and contingent lookups.
     */
    private final Long getOrgId() {
        return session.getAccountId();
    }

    /**
     * Returns the session's current org id; it is the id passed to most lookups, the contingent
     * checks and the name filter.
     */
    private final Long getUserId() {
        return session.getCurrentOrgId();
    }


    /**
     * Searches without a directory id, so the name-filter branch in searchUsers is never taken
     * from here.
     */
    public Map<String, Map<String, Object>> searchAllSigners(String sSecSignID, String sOrderBy, List<AddressBookType> scopes) throws StatusException, ErrorCodeException {
        return searchUsers(sSecSignID, null, sOrderBy, scopes);
    }


    /**
     * Search SecSign IDs matching the specified pattern in the address book and in SecPKI's database.
     *
     * @param search the pattern to search
     * @param sortBy    the property that results should be ordered by
     * @param scopes  the scopes to search in
     *
     * @return a map of usernames to info maps
     */
    @Override
    public Map<String, Map<String,Object>> searchUsers(String search, Integer dirId, String sortBy,
                                                       List<AddressBookType> scopes) throws StatusException, ErrorCodeException {

        // Address book hits are gathered before tenant hits, and all of them go through merge, so
        // a user found in both keeps one map combining both sets of keys. Any exception in either
        // phase, including a null scopes list, discards the partial result and becomes a
        // StatusException.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        try {
            if (scopes.contains(AddressBookType.ADDRESSBOOK)) {
                Collection<? extends ContactEntry> entries = addressBookService.searchForUserEntries(
                    this.getUserId(), this.getOrgId(), search, sortBy, true);

                for (ContactEntry entry : entries) {
                    // Only entries that carry a SecSign ID can be resolved to a server-side user,
                    // so the rest are dropped.
                    if (null == entry.getSecSignId())
                        continue;

                    try {
                        // The map key is the resolved SecSign ID's user name, not the entry's own
                        // SecSign ID text.
                        SecSignID secSignidObj = secSignIdService.getSecSignIdByName
                            (entry.getSecSignId(), this.getUserId(), true);

                        // The policy is queried for every entry; when it is restricted and a
                        // directory id is given, users rejected by the name filter are skipped.
                        if (SecPkiSessionRegistry.getInstance().
                                getContingentPolicy().isRestricted(getUserId()) && dirId!=null) {
                            if (!SecPkiSessionRegistry.getInstance().getNameFilter()
                                    .matchesUser(dirId, secSignidObj.getUserName(), getUserId()))
                                    continue;

                            // In the merge function map1 is the stored value and map2 the new one;
                            // copying map1 into map2 lets stored values win on shared keys while
                            // keeping keys only the new map has. Example: stored {title: Dr} and
                            // new {cn: Ann Acme} give {cn: Ann Acme, title: Dr}.
                            result.merge(secSignidObj.getUserName(), toUserMap(entry), (map1, map2) -> {
                                map2.putAll(map1);
                                return map2;
                            });

                            Logger.logVerbose("Found matching user in address book '" + secSignidObj.getUserName() + "', '" +
                                    entry.getUserName()  + "', '" + entry.getOrganization() +
                                    "', '" + entry.getEmailAddress() + "' in SecPKI's database.");

                            continue;
                        }
                        // all addressBook users are of type 'user' (person) on server side
                        result.merge(secSignidObj.getUserName(), toUserMap(entry), (map1, map2) -> {
                            map2.putAll(map1);
                            return map2;
                        });

                        Logger.logVerbose("Found matching user in address book '" + secSignidObj.getUserName() + "', '" +
                                entry.getUserName() + "', '" + entry.getOrganization() +
                                "', '" + entry.getEmailAddress() + "' in SecPKI's database.");

                    } catch (Exception e) {
                        // A failed lookup skips only this entry, so one unknown SecSign ID does
                        // not end the whole address book search.
                        Logger.logVerbose("Could not find a secSignID for " + entry.getSecSignId() + ". Will skip this address book entry.");
                        continue;
                    }
                }
            }

            // One database search serves both the tenant and the contingent scope; the contingent
            // scope only adds the filter below.
            if (scopes.contains(AddressBookType.TENANT) || scopes.contains(AddressBookType.CONTINGENT)) {



                // The result list can be replaced by a filtered copy below, so it is read through
                // the local variable from then on.
                List<AllSecSignIDUse> entities = BusinessLogicRegistry.getInstance(SecSignIdUseService.class).searchSecSignIdUses(
                    search,
                    true,
                    searchableFields,
                    sortBy,
                    true,
                    150L,
                    this.getUserId(),
                    connection);
                // if contingents are turned on, filter out results from other contingents
                if (scopes.contains(AddressBookType.CONTINGENT) &&
                    !scopes.contains(AddressBookType.TENANT)  &&
                    !OrgDao.isTenant(this.getUserId(), connection)
                    && contingentService.isContingentFlagSet(this.getUserId())) {
                    // The contingent filter runs only if CONTINGENT is requested without TENANT,
                    // the org is not a tenant and the contingent flag is set.
                    if (!entities.isEmpty()) {
                        List<Long> idsOfContingent = BusinessLogicRegistry.getInstance(ContingentAssignService.class)
                            .getUserIdsOfContingent(
                                this.getOrgId(),
                                connection);
                        // A null or empty member list becomes an empty list, so every entity is
                        // then filtered out and no tenant users are returned.
                        if (CollectionUtils.isNullOrEmpty(idsOfContingent))
                            idsOfContingent = new ArrayList<>();

                        // A set gives constant-time membership checks while the stream filters the
                        // entities.
                        Set<Long> memberIds = new HashSet<>(idsOfContingent);
                        entities = entities.stream()
                                .filter(e -> memberIds.contains(e.getUserIdId()))
                                .collect(Collectors.toList());
                    }
                }

                // The DAO is fetched once and reused for the profile lookup of each entity.
                IdProfileDao idProfileDao = BusinessLogicRegistry.getInstance(IdProfileDao.class);
                for (AllSecSignIDUse secSignIDUse : entities) {

                    // Same restricted-policy check as in the address book loop; only name-filter
                    // matches reach the merge.
                    if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                        && dirId!=null) {
                        if (!SecPkiSessionRegistry.getInstance().getNameFilter()
                                .matchesUser(dirId, secSignIDUse.getUserName(), getUserId()))
                            continue;

                        boolean isExternal = false;
                        String userName = secSignIDUse.getUserName();

                        // The profile is loaded by the user id of the use record; its first and
                        // last names are joined with one space into the common name, e.g. "Ann"
                        // and "Lee" give "Ann Lee".
                        IdProfile idProfile = idProfileDao.getByUserIdId(secSignIDUse.getUserIdId(), connection);

                        // Passing false marks the entry as an internal user, type "user" with
                        // typeid 1.
                        Map<String, Object> profileMap = buildProfileMap(isExternal, userName,
                                idProfile.getFirstName() + " " + idProfile.getLastName(), idProfile);

                        result.merge(secSignIDUse.getUserName(), profileMap, (map1, map2) -> {
                            map2.putAll(map1);
                            return map2;
                        });

                        Logger.logVerbose("Found matching user '" + userName + "', '" +
                                idProfile.getFirstName() + "', '" + idProfile.getLastName() +
                                "', '" + secSignIDUse.getEmailAddress() + "' in SecPKI's database.");
                        continue;
                    }

                    boolean isExternal = false;
                    String userName = secSignIDUse.getUserName();

                    IdProfile idProfile = idProfileDao.getByUserIdId(secSignIDUse.getUserIdId(), connection);

                    Map<String, Object> profileMap = buildProfileMap(isExternal, userName,
                            idProfile.getFirstName() + " " + idProfile.getLastName(), idProfile);

                    result.merge(secSignIDUse.getUserName(), profileMap, (map1, map2) -> {
                        map2.putAll(map1);
                        return map2;
                    });

                    Logger.logVerbose("Found matching user '" + userName + "', '" +
                            idProfile.getFirstName() + "', '" + idProfile.getLastName() +
                            "', '" + secSignIDUse.getEmailAddress() + "' in SecPKI's database.");
                }
            }

        } catch (Exception e) {
            // The message names the table even when the address book phase failed.
            throw new StatusException("Cannot search for SecSign ID in database table AllSecSignIDUse", e);
        }

        return result;
    }


    /**
     * Search local SecPKI groups whose name contains the specified pattern and
     * build a map with their attributes.
     * Contact groups from the address book are included if requested.
     * @param search the search string to search for
     * @param sortBy the property that results should be ordered by
     *
     * @return a map of group names to info maps
     */
    @Override
    public Map<String, Map<String, Object>> listUsers(String search, Integer dirId, String sortBy,
                                                      List<AddressBookType> scopes) throws StatusException {

        // A LinkedHashMap keeps the order returned by the DAO, which follows sortBy when one is
        // given; contact groups from the address book are added after the local groups when that
        // scope is requested.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        try {
            // The search text is lower-cased and wrapped in % on both sides, so it matches
            // anywhere in the group name; a null search throws here and becomes a StatusException.
            String lowerSearch = search.toLowerCase();
            UserGroup optionHolder = new UserGroup();
            optionHolder.addWhereFunctionPattern("name", 23);
            optionHolder.addPatternCondition("name",
                5, '%' + lowerSearch + '%');
            optionHolder.setTableNameForNestedSelect(UserGroup.class.getSimpleName());
            optionHolder.setOrgId(this.getUserId());
            // The sort key is appended with " ASC" as given, so it must be a column the DAO can
            // order by.
            if (!StringUtils.isEmpty(sortBy)) {
                optionHolder.setSortOrder(sortBy + " ASC");
            }

            List<UserGroup> groups = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByExample(optionHolder, connection);
            for (UserGroup group : groups) {

                if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                                                                                && dirId!=null) {
                    // Under a restricted policy with a directory id, groups not matched by the
                    // name filter are left out.
                    if (!SecPkiSessionRegistry.getInstance().getNameFilter().matchesGroup(dirId, group.getName(), getUserId()))
                        continue;

                    boolean isExternal = false;
                    Map<String, Object> profileMap = createGroupEntry(isExternal, group.getName());
                    result.put(group.getName(), profileMap);
                    continue;
                }
                boolean isExternal = false;
                Map<String, Object> profileMap = createGroupEntry(isExternal, group.getName());
                // Local groups are never external, so each entry gets type "group" and typeid 2,
                // keyed by the plain group name.
                result.put(group.getName(), profileMap);
            }

        } catch (Exception e) {
            throw new StatusException("Cannot search for local usergroups in database table UserGroup", e);
        }

        // merge aggregations from other sources:
        if (scopes.contains(AddressBookType.ADDRESSBOOK))
            result.putAll(searchContactGroups(search, sortBy));

        // Contact groups were added with putAll, so a contact group whose suffixed key equals a
        // local group name replaces that local entry.
        return result;
    }


    /**
     * Returns contact groups from the address books keyed by label, four underscores and the
     * source id, e.g. label "Board" with id 42 gives "Board____42". A failing directory service is
     * logged as a warning and yields an empty map instead of failing the caller.
     */
    private final Map<String, Map<String, Object>> searchContactGroups(String search, String sortBy) {

        // get contact groups from addressbooks
        List<SignerListTO> searchResults;
        try {
            searchResults = SecPkiSessionRegistry.getInstance()
                .getContactDirectoryService().searchContactGroups(this.getUserId(), this.getOrgId(), search, sortBy, true);
        } catch (ErrorCodeException e) {
            Logger.logWarning(e.getMessage());
            return Collections.emptyMap();
        }

        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (SignerListTO signerList : searchResults) {
                                                                       // result-key must allow duplicate names
            result.put(signerList.getLabel() + "____" + signerList.getFromId(),
                        this.toContactGroupMap(signerList));
        }

        return result;
    }

    /**
     * Delegates without a directory id, so no name filtering happens on this path.
     */
    public Map<String, Map<String, Object>> searchExtGroups(String search, String sortBy)  {

        return listUserSummaries(search, null, sortBy);
    }

    /**
     * Collects directory groups first and ExtUserGroup rows second, each in its own try block, so
     * a failure in one source is logged and the other still contributes. A row with the same name
     * as a directory group replaces it in the map.
     */
    @Override
    public Map<String, Map<String,Object>> listUserSummaries(String search, Integer dirId, String sortBy) {

        final Map<String, Map<String,Object>> result = new LinkedHashMap<>();
        try{
            // Groups come from the resolver cached for this session, narrowed to LDAP and Azure AD
            // directories and matched by name prefix with the search text in its original case.
            final List<DirectoryGroup> adGroups = UserGroupResolver.fromCache(session, this.getUserId())
                .selectByType(UserDirectoryType.LDAP, 14)
                .selectByType(UserDirectoryType.AZUREAD)
                .findAllGroupsByPrefix(search, this.connection, false);
            for (DirectoryGroup group : adGroups) {

                // Directory groups are marked external: type "extgroup", typeid 1000.
                Map<String, Object> adMap = createGroupEntry(true, group.getName());
                if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                        && dirId!=null) {
                    // Under a restricted policy with a directory id, a group is added only when
                    // the name filter accepts it; the continue skips the unconditional put.
                    if (SecPkiSessionRegistry.getInstance().getNameFilter()
                            .matchesGroup(dirId, group.getName(), getUserId()))
                        result.put(group.getName(), adMap);
                    continue;
                }
                result.put(group.getName(), adMap);
            }
        }catch (Exception e){
            Logger.logException(e);
        }



        try {
            // The parameter is lower-cased only from here, after the directory search above has
            // used it.
            search = search.toLowerCase();
            ExtUserGroup optionHolder = new ExtUserGroup();
            optionHolder.addWhereFunctionPattern("name", 23);
            optionHolder.addPatternCondition("name",
                5, '%' + search + '%');
            optionHolder.setTableNameForNestedSelect(ExtUserGroup.class.getSimpleName());
            optionHolder.setOrgId(this.getUserId());
            // The sort key is appended with " ASC" only when sortBy is non-empty; otherwise the
            // DAO's default order applies.
            if (!StringUtils.isEmpty(sortBy)) optionHolder.setSortOrder(sortBy + " ASC");

            List<ExtUserGroup> groups = BusinessLogicRegistry.getInstance(ExtUserGroupService.class).findByExample(optionHolder, connection);
            for (ExtUserGroup extUserGroup : groups) {

                if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                        && dirId!=null) {
                    if (SecPkiSessionRegistry.getInstance().getNameFilter()
                            .matchesGroup(dirId, extUserGroup.getName(), getUserId()))   {

                        // ExtUserGroup rows are stored as internal groups, type "group" with
                        // typeid 2, unlike the directory groups above.
                        boolean isExternal = false;
                        Map<String, Object> profileMap = createGroupEntry(isExternal, extUserGroup.getName());
                        result.put(extUserGroup.getName(), profileMap);
                    }
                    continue;
                }
                boolean isExternal = false;
                Map<String, Object> profileMap = createGroupEntry(isExternal, extUserGroup.getName());
                result.put(extUserGroup.getName(), profileMap);
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return result;
    }





    /**
     * Search Ext users whose name starts with the specified pattern.
     *
     * @param psSearchName the pattern to search
     *
     * @return a map of usernames to info maps of the users whose name
     * matched the search. Non-matching users are never returned.
     */
    public Map<String, Map<String, Object>> searchExtUsers(String psSearchName, String sortBy) {

        // Delegates without a directory id, so the name filter is never applied on this path.
        return listUserDetails(psSearchName, null, sortBy);
    }

    /**
     * Search Ext users whose name starts with the specified pattern.
     *
     * @param search the pattern to search users for
     *
     * @return a map of usernames to info maps of the users whose name
     * matched the search. Non-matching users are never returned.
     */
    @Override
    public Map<String, Map<String,Object>> listUserDetails(String search, Integer dirId, String sortBy) {

        // The source depends on the session: an ExternLoginRequest session asks Azure through its
        // Graph client, any other non-null session asks its LDAP directory, and a null session
        // yields an empty map. Errors in either branch are logged, and the users found before the
        // error are returned.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        // fetch emails from azure
        if (session instanceof ExternLoginRequest) {
            try {
                GraphApiClient graphApiClient = ((ExternLoginRequest) session).getGraphClient();

                Logger.logInfo("Looking for e-mail addresses of users starting with '" + search + "' in Azure.");

                // The Graph client returns the e-mail addresses of users matching the search text;
                // a null array adds nothing.
                String[] azureUserEmails = graphApiClient.searchUserEmails(search);

                Logger.logInfo("E-mail addresses of users starting with '" + search + "': " + Arrays.toString(azureUserEmails));

                if (azureUserEmails != null) {
                    for (String email : azureUserEmails) {

                        // Keys are lower-cased e-mail addresses, so addresses differing only in
                        // case are added once, and the first spelling is kept.
                        if (!StringUtils.isEmpty(email) && !result.containsKey(email.toLowerCase())) {
                            if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                                    && dirId!=null) {

                                if (SecPkiSessionRegistry.getInstance().getNameFilter()
                                        .matchesUser(dirId, email.toLowerCase(), getUserId())) {

                                    // Azure users have no local profile, so a fresh IdProfile
                                    // carrying just the e-mail address is built; the entry is
                                    // external with no common name.
                                    boolean isExternal = true;
                                    String commonName = null;
                                    IdProfile idProfile = new IdProfile();
                                    idProfile.setEmailAddress(email);

                                    Map<String, Object> profileMap = buildProfileMap(isExternal, email, commonName, idProfile);

                                    result.put(email.toLowerCase(), profileMap);
                                }
                            }else {
                                boolean isExternal = true;
                                String commonName = null;
                                IdProfile idProfile = new IdProfile();
                                idProfile.setEmailAddress(email);

                                Map<String, Object> profileMap = buildProfileMap(isExternal, email, commonName, idProfile);

                                result.put(email.toLowerCase(), profileMap);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.logException(e);
            }
        } else if (session != null) {
            // check for ldap users
            try {
                ExtLdapDir ldapDir = session.getLdapDir();
                if (ldapDir == null) {
                    Logger.logVerbose("This session has no LDAP connection. Hence, cannot look up users at an LDAP server.");
                } else {

                    // Stays false unless the connector lookup and flag checks succeed, which also
                    // guards the use of a null connector below.
                    boolean searchForUsers = false;

                    LdapConnector connector = null;
                    try {
                        connector = BusinessLogicRegistry.getInstance(LdapDirService.class)
                                .getConnectorById(ldapDir.getId(), this.getUserId(), true, connection);

                        // Users are searched only if one of the two flag checks on the connector's
                        // directory id passes.
                        searchForUsers = connectorTypeChecker.checkUserIdFlag(connector.getExtLdapDirId(),
                                14) ||
                                connectorTypeChecker.checkUserIdFlag(connector.getExtLdapDirId(),
                                        3);

                    } catch (Exception e) {
                        searchForUsers = false;
                        Logger.logException(e, "Could not get LDAP connectors to look up a user starting with '" + search + "'");
                    }


                    if (searchForUsers && connector != null) {

                        Logger.logInfo("Looking for users whose username, first name, last name or e-mail address starts with '" +
                                search + "' at the LDAP server at " + connector.getLdapUrl());

                        String usernameAttr = ldapDir.getUsernameAttribute();
                        // Falls back to sAMAccountName when the directory names no username
                        // attribute.
                        if (StringUtils.isEmpty(usernameAttr)) usernameAttr = "sAMAccountName";
                        boolean fetchProfiles = true;

                        // check if search attributes are configured
                        String filterForSearch = ldapDir.getSearchAttributes(14);

                        // store all found entries from the different filters
                        List<ExternalUserData> foundUsers = new ArrayList<>();

                        // Configured search attributes are separated by semicolons and each one is
                        // searched separately, so a user matching several attributes appears once
                        // per match in foundUsers. Without configured attributes one combined
                        // profile search is run.
                        if (StringUtils.isNotEmpty(filterForSearch)) {
                            String[] filterAttrStrings = filterForSearch.split(";");
                            for (String filter : filterAttrStrings) {
                                List<ExternalUserData> usersFilter = connector.searchUsersByAttribute(search, filter, fetchProfiles, false);
                                foundUsers.addAll(usersFilter);
                            }
                        } else {
                            List<ExternalUserData> usersFilter = connector.searchUsersWithProfiles(search, fetchProfiles, false);
                            foundUsers.addAll(usersFilter);
                        }

                        // fetch info of each user
                        for (ExternalUserData userData : foundUsers) {

                            boolean isExternal = true;
                            IdProfile profile = userData.getIdProfile();
                            Map<String, List<String>> attributes = userData.getAttributes();

                            String usernameAttrName = usernameAttr;
                            // The username attribute's first value becomes the key and the "cn"
                            // attribute's first value the common name.
                            String uniqueID = LdapConnector.firstAttributeValue(attributes.get(usernameAttrName), usernameAttrName);

                            String commonName = LdapConnector.firstAttributeValue(attributes.get("cn"), "cn");

                            if (SecPkiSessionRegistry.getInstance().getContingentPolicy().isRestricted(getUserId())
                                    && dirId!=null)   {
                                // Under a restricted policy with a directory id, users whose
                                // username the name filter rejects are skipped.
                                if (!SecPkiSessionRegistry.getInstance().getNameFilter()
                                        .matchesUser(dirId, uniqueID, getUserId()))
                                    continue;

                                Map<String, Object> profileMap = buildProfileMap(isExternal, uniqueID, commonName, profile);
                                Map<String,Object> entry = result.get(uniqueID.toLowerCase());
                                // if another ldap entry was added for the same person (from another directory),
                                // skip the previous entry and use this one
                                if (entry != null) {
                                    // A stored entry is removed only when bothNonNullEqual reports
                                    // its adobjectguid equal to this profile's GUID; the put below
                                    // then adds the new map.
                                    if (SoapRequestUtils.bothNonNullEqual(entry.get("adobjectguid"), profile.getAdObjectGUID())) {
                                        result.remove(uniqueID.toLowerCase());
                                    }
                                }

                                result.put(uniqueID, profileMap);

                                Logger.logInfo("Found matching user '" + uniqueID + "', '" +
                                        profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() +
                                        "' at the LDAP server.");
                                continue;
                            }


                            // The same replacement as the restricted branch above, without the
                            // name filter.
                            Map<String, Object> profileMap = buildProfileMap(isExternal, uniqueID, commonName, profile);

                            Map<String,Object> entry = result.get(uniqueID.toLowerCase());

                            // if another ldap entry was added for the same person (from another directory),
                            // skip the previous entry and use this one
                            if (entry != null) {
                                if (SoapRequestUtils.bothNonNullEqual(entry.get("adobjectguid"), profile.getAdObjectGUID())) {
                                    result.remove(uniqueID.toLowerCase());
                                }
                            }

                            result.put(uniqueID, profileMap);

                            Logger.logInfo("Found matching user '" + uniqueID + "', '" +
                                    profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() +
                                    "' at the LDAP server.");



                        }
                    } else {
                        // Reached when the connector lookup failed or neither flag check passed.
                        Logger.logVerbose("This session's LDAP server is not configured to look up users.");
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return result;
    }

    /**
     * Address book entries and external users of the tenant are turned into ContactEntry objects
     * and share one loop, so both sources yield the same map shape. Any exception discards the
     * result and becomes a StatusException.
     */
    @Override
    public Map<String, Map<String, Object>> searchUsersByName(final String search,
                                                              String sortBy,
                                                              List<AddressBookType> scopes)
            throws StatusException {
        final Map<String, Map<String, Object>> result = new LinkedHashMap<>();

        try {
            List<ContactEntry> entries = new ArrayList<>();

            if (scopes.contains(AddressBookType.ADDRESSBOOK))
                entries.addAll(
                    addressBookService.searchForExternalEntries(
                        this.getUserId(), this.getOrgId(), search, sortBy, true));

            if (scopes.contains(AddressBookType.TENANT) || scopes.contains(AddressBookType.CONTINGENT)) {

                List<ExternalUser> extUsers = BusinessLogicRegistry.getInstance(ExternalUserService.class)
                        .searchUsers(
                            search,
                            profileFields,
                            sortBy,
                            true,
                            150L,
                            this.getUserId(),
                            connection);

                for (ExternalUser foundUser : extUsers) {
                    // Copying into a ContactEntry lets toExternalEmailMap build the map for
                    // database users exactly as for address book entries.
                    entries.add(TransferObject.copyToTo(foundUser, new ContactEntry()));
                }
            }

            for (ContactEntry entry : entries) {
                // Keys are raw e-mail addresses, so the same address in different case gives
                // separate entries.
                Map<String,Object> infoMap = toExternalEmailMap(entry);

                // if an internal and an external user with the same email address are found,
                // retain infos of both
                result.merge(entry.getEmailAddress(), infoMap, (map1, map2) -> {
                    map2.putAll(map1);
                    return map2;
                });

                Logger.logVerbose("Found matching external signer '" + entry.getEmailAddress() + "', '" +
                    entry.getUserName() +  "', '" + entry.getOrganization() +
                    "', '" + entry.getEmailAddress() + "' in SecPKI's database.");
            }

        } catch (Exception e) {
            throw new StatusException("Cannot search for external user in database", e);
        }

        return result;
    }

    /**
     * returns a map that maps a primary identifier (e.g: name or username) to the
     * value <code>entries.get(id).</code>
     * Merging is inferred from the content of the maps
     *
     * <li>if a "name" is found: name</li>
     * <li>if a "username" is found: username</li>
     * <li>if a "secsignid" is found: secsignid</li>
     * <li>all other cases: email address</li>
     *
     * @param pattern the matching pattern; used for prioritizing names
     * @param entries: an StringLinkedHashMap keyed by a custom primary search identifier (i.e. name or id)
     *
     * @return a map of names to info maps.
     */
    @Override
    public Map<String, Object> mergeProfileMaps(String pattern,
                                                Map<String, Map<String, Object>> entries) {
        // Sorting builds PatternComparator inside the try, so a search string that is not a valid
        // regular expression, such as "(", is only logged and the entries keep their original
        // order. The key is then chosen per entry; when two entries yield the same key, the later
        // one replaces the value but keeps the first one's position.
        Map<String, Object> result = new LinkedHashMap<>();

        List<Map<String, Object>> sortedEntries = new ArrayList<>(entries.values());
        try {
            sortedEntries.sort(new PatternComparator(pattern));
        } catch (Exception e) {
            Logger.logException(e);
        }

        for (Map<String, Object> entry : sortedEntries) {
            if (null != entry.get("name")) {
                result.put((String) entry.get("name"), entry);
                continue;
            }
            if (null != entry.get("username")) {
                result.put((String) entry.get("username"), entry);
                continue;
            }
            if (null != entry.get("secsignid")) {
                result.put((String) entry.get("secsignid"), entry);
                continue;
            }
            // Entries without name, username or secsignid fall back to the e-mail address, which
            // may itself be null.
            result.put((String) entry.get("emailaddress"), entry);
        }
        return result;
    }

    /**
     * builds the info map of a user from the user's profile
     *
     * @param isExternal is from external directory (e.g. ldap)
     * @param userName   the name of the user
     * @param commonName the user's common name
     * @param profile    the user's profile
     *
     * @return a map of attributes
     */
    @Override
    public Map<String, Object> buildProfileMap(boolean isExternal, String userName, String commonName, IdProfile profile) {

        // Starts from the profile's own attribute map, then overwrites cn, username and
        // emailaddress so they always reflect the arguments; a null commonName is stored as null.
        Map<String, Object> finalResult = IdProfileDao.toMap(profile);

        finalResult.put("cn", commonName);
        finalResult.put("username", userName);
        finalResult.put("emailaddress", profile.getEmailAddress());

        // The typeid is what PatternComparator reads: 1 for internal users, 1001 for external
        // ones.
        if (isExternal) {
            finalResult.put("type", "extuser");
            finalResult.put("typeid", 1001);
        } else {
            finalResult.put("type", "user");
            finalResult.put("typeid", 1);
        }
        return finalResult;
    }




    /**
     * creates a map for the mobile client with type "user" from a contact entry
     *
     * @param entry already fetched
     *
     * @return a profileMap for id-server requests
     */
    @NotNull
    private static Map<String, Object> toUserMap(@NotNull ContactEntry entry) {
        // Copies the entry's fields under the keys the client reads: first name to title, user
        // name to firstname, organization to lastname, title to department, country to companyName
        // and company, city to mobilephonenr. The common name joins user name and organization
        // with one space, e.g. "Ann" and "Acme" give "Ann Acme"; it is added only when one of them
        // is set.
        Map<String, Object> contact = new HashMap<>();

        StringBuilder cn = new StringBuilder();

        // secsignid, if non-null
        if (null != entry.getSecSignId()) contact.put( "secsignid", entry.getSecSignId());
        if (null != entry.getEmailAddress()) contact.put("emailaddress", entry.getEmailAddress());

        if (null != entry.getFirstName()) contact.put("title", entry.getFirstName());
        if (null != entry.getUserName()) {
            cn.append(entry.getUserName());
            contact.put("firstname", entry.getUserName());
        }

        if (null != entry.getOrganization()) {
            if (cn.length() > 0) cn.append(" ");
            cn.append(entry.getOrganization());
            contact.put("lastname", entry.getOrganization());
        }
        // department
        if (null != entry.getTitle()) contact.put("department", entry.getTitle());
        // companyname
        if (null != entry.getCountry()) {
            contact.put("companyName", entry.getCountry());
            contact.put("company", entry.getCountry());
        }

        // common name
        if (cn.length() > 0) contact.put("cn", cn);

        // mobilephone
        if (null != entry.getCity()) contact.put("mobilephonenr", entry.getCity());

        // contact request status
        contact.put("contactrequeststatus", entry.getParentId());

        // type
        contact.put("type", "user");
        // Address book users are always typeid 1, the same as internal users from buildProfileMap,
        // so they sort with them.
        contact.put("typeid", 1);

        addOriginInfo(entry, contact);

        return contact;
    }

    /**
     * Adds a nested origin map naming the address book only when the entry has a contact directory
     * name; otherwise no origin key is set.
     */
    private static void addOriginInfo(ContactEntry entry, Map<String, Object> contact) {
        // addressbook name (contact directory name)
        String contactDirName = entry.getContactDirectoryName();
        if (null != contactDirName) {

            Map<String, Object> origin = new HashMap<>();
            origin.put("type", "addressbook");
            origin.put("name", contactDirName);

            contact.put("origin", origin);
        }
    }

    /**
     * creates a map for the mobile client with type "extemailaddress" from a contact entry
     *
     * @param entry already fetched
     *
     * @return a profileMap for id-server requests
     */
    private static Map<String, Object> toExternalEmailMap(ContactEntry entry) {

        // Unlike toUserMap, every field is put even when null, and the e-mail address doubles as
        // the username, which is the key mergeProfileMaps uses for these maps.
        Map<String, Object> contact = new HashMap<>();
        contact.put("username", entry.getEmailAddress());
        contact.put("firstname", entry.getUserName());
        contact.put("lastname", entry.getOrganization());
        contact.put("emailaddress", entry.getEmailAddress());
        contact.put("mobilephonenr", entry.getCity());
        contact.put("companyname", entry.getCountry());

        contact.put("type", "extemailaddress");
        contact.put("typeid", 3);

        addOriginInfo(entry, contact);

        return contact;
    }

    /**
     * Groups carry only a name; PatternComparator reads "name" for typeid 2, while external groups
     * (typeid 1000) always compare as equal among themselves.
     */
    private static Map<String,Object> createGroupEntry(boolean isExternal, String name) {

        Map<String, Object> groupProfileMap = new HashMap<>();
        groupProfileMap.put("name", name); // no last nor first names for groups
        if (isExternal) {
            groupProfileMap.put("type", "extgroup");
            groupProfileMap.put("typeid", 1000);
        } else {
            groupProfileMap.put("type", "group");
            groupProfileMap.put("typeid", 2);
        }
        return groupProfileMap;
    }

    /**
     * The stored name carries the same suffix as the key from searchContactGroups, so
     * mergeProfileMaps re-keys the map to that suffixed name; nameWithoutSuffix keeps the plain
     * label.
     */
    private final Map<String, Object> toContactGroupMap(SignerListTO signerList) {
        final Map<String, Object> entry = new HashMap<>();
        entry.put("name", // groups can have same names; hence add unique suffix;
                signerList.getLabel() + "____" + signerList.getFromId());
        entry.put("nameWithoutSuffix", signerList.getLabel());
        entry.put("type", "contactdirgroup");
        entry.put("typeid", 9);
        entry.put("contactdirgroupid", signerList.getFromId());
        entry.put("allmustsign", signerList.getFlag());

        Map<String, Object> origin = new HashMap<>();
        origin.put("type", "addressbook");
        origin.put("name", signerList.getNote());
        entry.put("origin", origin);

        return entry;
    }

    /**
     * The contingent flag is read once: with it set only the SecSign ID scope is searched, without
     * it every requested scope is. Sources are added with putAll in call order, so a later source
     * replaces an earlier entry with the same key.
     */
    @Override
    public Map<String, Object> searchUser(String[] searchScope,
                                          String search,
                                          String sortBy,
                                          List<AddressBookType> scopes)
        throws StatusException, ErrorCodeException, SQLException {

        Map<String,Map<String,Object>> result = new LinkedHashMap<>();
        // Recorded before the searches; an empty sort key means the results are re-keyed and
        // ordered by how well they match the search text.
        boolean sortByEmpty = StringUtils.isEmpty(sortBy);
        boolean contingentIsSet = contingentService.isContingentFlagSet(this.getUserId());
        if (contingentIsSet) {
            Logger.logVerbose("User contingents are enabled. Workflow participant search will only return users of the same user contingent");
        }

        if (UserSearchService.containsIgnoreCase(searchScope, "SecSignId"))
            result.putAll(searchAllSigners(search, sortBy, scopes));

        if (!contingentIsSet) {
            if (UserSearchService.containsIgnoreCase(searchScope, "UserGroup"))
                result.putAll(listUsers(search, null, sortBy, scopes));


            if (UserSearchService.containsIgnoreCase(searchScope, "ExternUserGroup"))
                result.putAll(searchExtGroups(search, sortBy));

            if (UserSearchService.containsIgnoreCase(searchScope, "Extern"))
                result.putAll(searchExtUsers(search, sortBy));


            if (UserSearchService.containsIgnoreCase(searchScope, "ExternMailAddress"))
                result.putAll(searchUsersByName(search, sortBy, scopes));
        }



        // With a sort key the databases have already ordered the results, and they are copied into
        // a new map in insertion order.
        return sortByEmpty ? mergeProfileMaps(search, result) :
                new LinkedHashMap<>(result);
    }


    /**
     * Orders result maps so those whose display name matches the search text, and match it
     * earlier, come first. The search text is compiled as a case-insensitive regular expression,
     * so its special characters take effect.
     */
    private static class PatternComparator implements Comparator<Map<String,Object>> {
        private Pattern pattern;

        /**
         * Returned as boxed values from compareByPattern and unboxed to -1 or 1 by compare.
         */
        @NotNull private static final Integer BEFORE = -1;
        @NotNull private static final Integer AFTER = 1;

        /**
         * Tried in this order; the first key both maps have a value for decides the comparison.
         */
        @NotNull private static final String[] SORT_KEYS = new String[]{
                "username", "emailaddress", "lastname", "firstname",
        };

        public PatternComparator(String pattern) {
            this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }

        /**
         * Maps lacking a typeid compare as equal. With different typeids, groups (typeid 2) are
         * compared by name and all others by username. Example: with the pattern "sa", group
         * "Sales" against user "asmith" puts the group first, since only "Sales" contains the
         * pattern.
         */
        @Override
        public int compare(Map<String, Object> left, Map<String, Object> right) {


            Integer leftTypeId = (Integer) left.get("typeid");
            Integer rightTypeId = (Integer) right.get("typeid");

            if (null == leftTypeId || null == rightTypeId) return 0;

            if (leftTypeId.intValue() != rightTypeId.intValue()) {
                String leftNameKey = leftTypeId == 2 ?
                        "name" : "username";

                String rightNameKey = rightTypeId == 2 ?
                        "name" : "username";

                return compareByPattern((String) left.get(leftNameKey), (String) right.get(rightNameKey));
            }
            else {
                // Users of the same typeid, internal 1 or external 1001, walk SORT_KEYS; if no key
                // has a value in both maps they stay equal.
                if (leftTypeId == 1 ||
                        leftTypeId == 1001) {
                    for (String key : SORT_KEYS) {
                        if (MapValues.bothHaveValue(left, right, key)) {
                            return compareByPattern((String) left.get(key),
                                    (String) right.get(key));
                        }
                    }
                }
                else if (leftTypeId == 2) {
                    return compareByPattern((String) left.get("name"),
                            (String) right.get("name"));
                }
            }

            // Reached for equal typeids other than 1, 1001 and 2, such as e-mail contacts or
            // contact groups, and for users without a shared sort value.
            return 0;
        }

        /**
         * A null value sorts after a non-null one, and identical references, including two nulls,
         * are equal. When both contain the pattern the earlier match start wins; equal starts
         * return AFTER. Example: with the pattern "an", "Anna" matches at 0 and "Joann" at 3, so
         * "Anna" comes first.
         */
        @NotNull
        private final Integer compareByPattern(String left, String right) {

            if (left == right) return 0;
            if (null == left && null != right) return AFTER;
            if (null != left && null == right) return BEFORE;

            Matcher leftMatcher = this.pattern.matcher(left);
            Matcher rightMatcher = this.pattern.matcher(right);
            boolean leftMatches = leftMatcher.find();
            boolean rightMatches = rightMatcher.find();

            // both have the pattern
            if (leftMatches && rightMatches)
            {
                try {
                    return leftMatcher.start() < rightMatcher.start() ? BEFORE: AFTER;
                } catch (Exception e) {
                    Logger.logException(e);
                    return 0;
                }
            }

            // Neither value contains the pattern, so they are left equal.
            if (leftMatches == rightMatches) return 0;

           return leftMatches ? BEFORE : AFTER; // prioritize matching pattern
        }
    }
}
