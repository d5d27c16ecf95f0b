/*
 * Finds identity profiles, caching results for the request or the session. They come from the
 * configured LDAP directory when its connector passes a flag check, and from the database through
 * SecSign IDs. Name lookups go through findIdProfileMerged into loadIdProfiles, which tries LDAP
 * first and then the database, merging both when asked. E-mail lookups search LDAP by mail
 * attribute and fall back to database rows filtered by the current organization. Display names
 * start from a cached user id entry that may be a SecSign ID, a PIN account or a plain user id,
 * and formatName assembles them; profiles are also flattened into maps with fixed, optionally
 * filtered keys.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

/**
 * Request-scoped service; every DAO and registry call below runs on the injected connection.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class IdProfileLookupImpl implements IdProfileLookup {
    @Injectable
    private AppContext dataSession;
    @Injectable
    private Connection connection;
    /**
     * Session context: it supplies the current org id and SecSign ID, decides whether
     * getIdProfiles has a session cache, and may be an external session in getCurrentIdProfile.
     */
    @Injectable
    private SecSignSession userContext;
    @Injectable
    private SecSignIdService2 secSignIdLookup;
    @Injectable
    private UserIdService userIdService;
    @Injectable
    private UserIdFlagChecker userIdFlagChecker;
    @Injectable
    private IdProfileRepository idProfileRepository;
    @Injectable
    private LdapDefaults ldapDefaults;

    /**
     * Returns the profile for one user name from the request cache. The key lowercases the name
     * and appends the merge flag, so "Alice" with merged true becomes "alice-merge:true", and
     * "ALICE" shares that entry. A name that neither LDAP nor the database resolves gives a new
     * empty IdProfile, not null.
     */
    @Override
    public @NotNull IdProfile findIdProfileMerged(String username, Long userIdId2, boolean merged)
            throws StatusException, ErrorCodeException {
        // Null or empty names fail at once with code 400, before the cache is touched.
        if (StringUtils.isNullOrEmpty(username)) {
            throw new ErrorCodeException("Cannot get profile for a user. User name is null.", 400);
        }
        String mergedKey = username.toLowerCase() + "-merge:" + merged;
        return CacheManager.getInstance().<String, IdProfile>requestCache(getClass(), String.class, IdProfile.class)
                           .getOrLoad(mergedKey,
                                      () -> {
                                          // The loader lambda cannot throw checked exceptions, so
                                          // failures are rethrown as IllegalArgumentException with
                                          // the original as cause; callers see that unchecked
                                          // exception instead of the declared ones.
                                          try {
                                              return loadIdProfiles(CollectionUtils.newList(new String[]{username}),
                                                                    userIdId2, merged)
                                                      .getOrDefault(username, new IdProfile());
                                          }
                                          catch (ErrorCodeException | StatusException e) {
                                              throw new IllegalArgumentException("Cannot load profiles: "
                                                                                 + e.getMessage(), e);
                                          }
                                      });
    }

    /**
     * Returns one profile per requested id. Cached profiles come from the session cache when a
     * session is active, and the rest are read from the database in one query. Example: ids
     * {1,2,3} with 1 cached and only 2 in the table leave a set of two, so a StatusException lists
     * 3.
     */
    @Override
    public @NotNull Set<IdProfile> getIdProfiles(Set<Long> userIdIds)
            throws ErrorCodeException, StatusException {
        if (userIdIds.isEmpty()) {
            return Collections.emptySet();
        }

        Logger.logVerbose("Trying to get userIdIds from cache or database: " + userIdIds);

        Cache<Long, IdProfile> idProfileCache = null;
        Set<IdProfile> idProfiles;
        Set<Long> missingKeys;

        // Without an active session there is no cache: every id counts as missing and nothing
        // found is stored.
        if (userContext.isActive()) {
            idProfileCache = CacheManager.getInstance().sessionCacheFor(getClass(), userContext, Long.class,
                                                                        IdProfile.class);
            idProfiles = idProfileCache.getAll(userIdIds);
            Logger.logVerbose("Found userIdIds in cache: " + userIdIds);
            missingKeys = idProfileCache.missingKeys(userIdIds);
            Logger.logVerbose("Will try to get userIdIds from database: " + missingKeys);
        }
        else {
            idProfiles = new HashSet<>();
            missingKeys = userIdIds;
        }

        // Every id was served from the cache, so no database query runs.
        if (missingKeys.isEmpty()) {
            return idProfiles;
        }

        IdProfile idProfile;
        try {
            idProfile = new IdProfile();
            // One condition matches all missing ids at once; a BoException while building it is
            // wrapped as ErrorCodeException.
            idProfile.addPatternCondition("userIdId", 12, missingKeys);
        }
        catch (BoException ex) {
            throw new ErrorCodeException("Error while building SQL to getIdProfilesFromCacheOrDatabase", ex);
        }

        List<IdProfile> foundIdProfiles;
        try {
            foundIdProfiles = idProfileRepository.findMatching(idProfile);
            Logger.logVerbose("Found " + foundIdProfiles.size() + " in database");
        }
        catch (DaoException ex) {
            throw new ErrorCodeException("Error while getIdProfilesFromCacheOrDatabase", ex);
        }

        // Copied to a final local because the lambda below can only capture effectively final
        // variables, and idProfileCache is assigned twice.
        final Cache<Long, IdProfile> cache = idProfileCache;
        foundIdProfiles.forEach(foundIdProfile -> {
            // Found rows are cached per userIdId, so later calls in the same session skip the
            // query for them.
            if (userContext.isActive() && cache != null) {
                cache.put(foundIdProfile.getUserIdId(), foundIdProfile);
            }
            idProfiles.add(foundIdProfile);
        });
        // Completeness is checked by comparing counts; the requested ids with no matching profile
        // are then computed for the error message.
        if (userIdIds.size() != idProfiles.size()) {
            HashSet<Long> mutableUserIdIds = new HashSet<>(userIdIds);
            Set<Long> missingUserIdIds = CollectionUtils
                    .difference(mutableUserIdIds, idProfiles.stream()
                        .map(IdProfile::getUserIdId)
                        .collect(Collectors.toSet()));
            throw new StatusException("Did not find an IdProfile for the following userIdIds: " + missingUserIdIds);
        }

        return idProfiles;
    }

    /**
     * Maps each name to its profile. LDAP is tried first when a directory is configured and its
     * connector passes flag check 5. The database pass runs when LDAP found fewer profiles than
     * names or when merged is set. Names found nowhere are left out of the map.
     */
    private final Map<String, IdProfile> loadIdProfiles(Collection<String> username, Long userIdId2, boolean merged)
            throws ErrorCodeException, StatusException {
        Map<String, IdProfile> result = new HashMap<>();
        int found = 0;
        ExtLdapDir ldapDir = ldapDefaults.getLdapDirectory();
        if (null != ldapDir) {
            LdapConnector connector;
            try {
                connector = BusinessLogicRegistry.getInstance(LdapDirService.class)
                                                 .getConnectorById(ldapDir.getId(), userIdId2, true, connection);
                // A failed flag check drops the connector, so the LDAP pass is skipped rather than
                // treated as an error.
                if (!userIdFlagChecker.checkUserIdFlag(connector.getExtLdapDirId(), 5)) {
                    connector = null;
                }
            }
            catch (Exception e) {
                // Failing to obtain the connector or to run the flag check aborts the whole
                // lookup.
                throw new StatusException("Could not look the LDAP connector to get ID profiles.", e);
            }

            if (connector != null) {
                try {
                    for (String aName : username) {
                        ActiveDirectoryUserProfile profile = connector.getUserProfile(aName, connection);
                        IdProfile idProfile = profile == null ? null : profile.getIdProfile();
                        Logger.logVerbose("IdProfile result for user '" + aName + "' from LDAP: " + idProfile);
                        if (idProfile != null) {
                            result.put(aName, idProfile);
                            ++found;
                        }
                    }
                }
                catch (Exception e) {
                    // An error inside the LDAP loop is only logged. Names resolved before it stay
                    // in the result, and found stays below the name count, so the database pass
                    // below still runs for the rest.
                    Logger.logException(e, "Error connecting to ldap " + connector.getLdapUrl());
                }
            }
        }
        // Example: two names, LDAP resolved one and merged is false. Since found 1 < 2, both names
        // are checked in the database, but the first keeps its LDAP profile unchanged.
        if (found < username.size() || merged) {
            for (String aName : username) {
                IdProfile idProfile = result.get(aName);
                // Names without a SecSign ID get no database profile; any LDAP profile for them
                // stays as it is.
                SecSignID secSignId = secSignIdLookup.getSecSignIdByName(aName, userIdId2, false);
                if (secSignId != null) {
                    // This call may insert a default profile row when the read fails.
                    IdProfile profileFromDb = getIdProfileBySecSignId(secSignId);
                    Logger.logVerbose("IdProfile result from database: " + profileFromDb);
                    if (idProfile == null) {
                        idProfile = profileFromDb;
                    }
                    else {
                        if (merged) {
                            // With merged set, the LDAP and database profiles are combined by
                            // copyBoOptional; without it, the LDAP profile is kept.
                            idProfile = BusinessLogic.copyBoOptional(idProfile, profileFromDb, true);
                        }
                    }
                    result.put(aName, idProfile);
                }
            }
        }
        return result;
    }

    /**
     * If the DAO lookup fails, a profile with public/verified defaults is built for the user id
     * and inserted. If that fails too, the result is 404.
     */
    @Override
    public @NotNull IdProfile getIdProfileBySecSignId(SecSignID secSignId)
            throws ErrorCodeException {
        Logger.logVerbose("Get ID profile table of SecSign ID '" + secSignId.getUserName() + "' with userIdId '"
                          + secSignId.getUserIdId() + "'");

        try {
            IdProfileDao idProfileDao = BusinessLogicRegistry.getInstance(IdProfileDao.class);
            // The DAO is fetched from the registry on each call. Any exception here, not only a
            // missing row, leads to the default insert below.
            return idProfileDao.getBySecSignId(secSignId, connection);
        }
        catch (Exception e) {
            Logger.logException(e, "Cannot get ID profile table of SecSign ID '" + secSignId.getUserName()
                                   + "'. Insert an empty entry in table IdProfile.");
            IdProfile idProfile = new IdProfile();
            // The default row takes the SecSign ID's userIdId, so it belongs to the same user id
            // the read was for.
            idProfile.setUserIdId(secSignId.getUserIdId());
            idProfile.setPublicAndVerfiedDefaultValues();
            try {
                BusinessLogicRegistry.getInstance(IdProfileDao.class).insertBo(idProfile, connection);
                return idProfile;
            }
            catch (Exception ex) {
                throw new ErrorCodeException("Did not find IdProfile entry in database", 404, ex);
            }
        }
    }

    /**
     * Looks up a profile by e-mail address. LDAP is searched first on the connector's mail
     * attribute, and the database is used when LDAP yields nothing. Returns null when no profile
     * in the current organization matches.
     */
    public IdProfile findIdProfileByEmail(String emailAddress, boolean throwIfNotFound)
            throws StatusException, ErrorCodeException {
        IdProfile profile = null;
        ExtLdapDir ldapDir = ldapDefaults.getLdapDirectory();
        if (null != ldapDir) {
            LdapConnector connector;
            try {
                // The connector is requested for the session's current org id.
                connector = BusinessLogicRegistry.getInstance(LdapDirService.class)
                                                 .getConnectorById(ldapDir.getId(), userContext.getCurrentOrgId(), true,
                                                                   connection);
                if (!userIdFlagChecker.checkUserIdFlag(connector.getExtLdapDirId(), 5)) {
                    connector = null;
                }
            }
            catch (Exception e) {
                throw new StatusException("Could not look the LDAP connector to get the ID profile for the e-mail address "
                                          + emailAddress, e);
            }

            if (connector != null) {
                // LDAP is only queried when isLdapUserAllowed accepts the connector's OU
                // attributes; otherwise the lookup falls through to the database.
                if (ldapDefaults.isLdapUserAllowed(connector, connector.getLdapOuAttributes())) {
                    Logger.logVerbose("Get profile for email address '" + emailAddress + "' from LDAP.");
                    String emailAttribute = connector.getMailAttribute();
                    try {
                        ActiveDirectoryUserProfile activeDirectoryUserProfile = connector
                                .getUserProfileByAttribute(emailAttribute, emailAddress, connection);
                        profile = activeDirectoryUserProfile == null ? null : activeDirectoryUserProfile.getIdProfile();
                    }
                    catch (StatusException ex) {
                        Logger.logException(ex, "Cannot query the user attribute of '" + emailAddress
                                                + "' from the LDAP server.");
                        // Status 32 returns null at once and skips the database, though the
                        // finally block still runs first. Other errors are logged and fall back to
                        // the database.
                        if (ex.getStatus() == 32) {
                            return null;
                        }
                    }
                    catch (Exception e) {
                        Logger.logException(e, "Cannot query attribute '" + emailAttribute + "' from LDAP server.");
                    }
                    finally {
                        // Runs on every path through the query, including the early return, so the
                        // connector's per-thread connection is released.
                        connector.closeThreadConnection();
                    }
                    Logger.logVerbose("IdProfile result from LDAP: " + profile);
                }
                else {
                    Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group "
                                   + Arrays.toString(connector.getLdapOuAttributes()));
                }
            }
        }
        if (profile == null) {
            Logger.logVerbose("Get profile for email address '" + emailAddress + "' from database.");
            IdProfile idProfile = new IdProfile();
            idProfile.setEmailAddress(emailAddress);
            List<IdProfile> idProfiles;
            try {
                // Query by example: the e-mail address is the only field set, so every row with
                // that address matches before the org filter below.
                idProfiles = BusinessLogicRegistry.getInstance(IdProfileDao.class)
                                                  .findByExample(idProfile, connection);
            }
            catch (SQLException e) {
                throw new StatusException("Could not retrieve the IDProfile list from the database: "
                                          + e.getMessage(), e);
            }
            if (!idProfiles.isEmpty()) {

                // Remove profiles from other organizations
                for (int i = idProfiles.size() - 1; i >= 0; --i) {
                    // Keeps only profiles whose user's org id equals userContext.getCurrentOrgId().
                    if (!this.userIdService.getUserIdStrict(idProfiles.get(i).getUserIdId(), userContext.getCurrentOrgId(), true)
                                           .getOrgId()
                                           .equals(userContext.getCurrentOrgId())) {
                        // Iterating from the end keeps the indexes of entries not yet visited
                        // stable while entries are removed.
                        idProfiles.remove(i);
                    }
                }
                if (idProfiles.isEmpty()) {
                    return null;
                }

                // Several matches throw 409 only when throwIfNotFound is set. Otherwise the first
                // remaining match is returned, so two matches with the flag false return index 0.
                if (idProfiles.size() > 1 && throwIfNotFound) {
                    throw new ErrorCodeException("Found " + idProfiles.size() + " user profiles with email address "
                                                 + emailAddress, 409);
                }
                return idProfiles.get(0);
            }
            else {
                return null;
            }
        }
        else {
            return profile;
        }
    }

    /**
     * Builds the detailed display name of a SecSign ID. Its profile is read by userIdId from the
     * request cache, or from the database and then cached. It is converted to a Certificate and
     * formatted with the SecSign user name at the end.
     */
    public String getSecSignDisplayName(SecSignID secSignID) throws SQLException, ErrorCodeException, StatusException {
        Long userIdId = secSignID.getUserIdId();

        Cache<Long, IdProfile> idProfileLongCache = CacheManager.getInstance()
                .<Long, IdProfile>requestCache(getClass(), Long.class, IdProfile.class);
        IdProfile profile = idProfileLongCache.get(userIdId);
        if (profile == null) {
            profile = BusinessLogicRegistry.getInstance(IdProfileDao.class).getByUserIdId(userIdId, connection);
            idProfileLongCache.put(userIdId, profile);
        }

        StringBuilder name = new StringBuilder();
        name.append(formatName(TransferObject.copyToTo(profile, new Certificate()), secSignID.getUserName()));
        return name.toString();
    }

    /**
     * Joins title, first and last name with single spaces. The company is put in parentheses only
     * when something precedes it, and " / " plus secSignName is appended when anything came
     * before. Example: title "Dr", first "F", last "L", company "C", name "u" gives "Dr F L (C) /
     * u"; only company "C" gives "C / u"; all empty gives "u".
     */
    public String formatName(Certificate certificate, String secSignName) {
        StringBuilder name = new StringBuilder();
        if (StringUtils.isNotEmpty(certificate.getTitle())) {
            name.append(certificate.getTitle());
        }
        if (StringUtils.isNotEmpty(certificate.getFirstName())) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(certificate.getFirstName());
        }
        if (StringUtils.isNotEmpty(certificate.getLastName())) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(certificate.getLastName());
        }
        if (StringUtils.isNotEmpty(certificate.getCompanyName())) {
            boolean parenthesised = false;
            if (name.length() > 0) {
                name.append(" (");
                parenthesised = true;
            }
            name.append(certificate.getCompanyName());
            if (parenthesised) {
                name.append(")");
            }
        }
        if (name.length() > 0) {
            name.append(" / ");
        }
        name.append(secSignName);
        return name.toString();
    }

    @Override
    public String getDisplayName(Long userIdId2) throws SQLException, ErrorCodeException, StatusException {
        return formatUserId(userIdId2, false);
    }

    @Override
    public String getDisplayNameDetailed(Long userIdId2) throws SQLException, ErrorCodeException, StatusException {
        return formatUserId(userIdId2, true);
    }

    /**
     * Builds a display name for a user id; null and ids below 1 give a bracketed marker without
     * any lookup, so -3 gives "(userIdId is -3)". Otherwise the cached entry decides the form. A
     * SecSign ID gives its user name, or with full the detailed name. A PIN account gives its
     * external account name. Any other entry gives its toString, or with full the formatted
     * profile data ending in the numeric id, such as "F L / 42".
     */
    protected String formatUserId(Long userIdId2, boolean full)
            throws SQLException, ErrorCodeException, StatusException {
        if (userIdId2 == null) {
            return "(userIdId is null)";
        }
        else if (userIdId2.intValue() < 1) {
            return "(userIdId is " + userIdId2.intValue() + ")";
        }

        Entity entry = loadUserIdEntry(userIdId2);

        StringBuilder result = new StringBuilder();
        if (entry instanceof SecSignID) {
            String entryString;
            if (full) {
                entryString = getSecSignDisplayName((SecSignID) entry);
            }
            else {
                entryString = ((SecSignID) entry).getUserName();
            }
            result.append(entryString);
        }
        else if (entry instanceof Pin) {
            result.append(((Pin) entry).getExtAccountName());
        }
        else {
            String entryString;
            if (full) {
                entryString = formatName(getProfileData(userIdId2), userIdId2.toString());
            }
            else {
                entryString = entry.toString();
            }
            result.append(entryString);
        }
        return result.toString();
    }

    @Override
    public IdProfile findIdProfile(String username, Long userIdId2) {
        IdProfile result = null;
        try {
            result = findIdProfileMerged(username, userIdId2, false);
        }
        catch (Exception e) {
            Logger.logException(e, "Could not get the IdProfile for  '" + username + "'");
        }
        // result is null here when the first call threw, which sends the name on to the e-mail
        // lookup.
        if (result == null) {
            try {
                result = findIdProfileByEmail(username, false);
            }
            catch (Exception e) {
                Logger.logException(e);
                Logger.logException(e, "Could not get the IdProfile for e-mail address  '" + username + "'");
            }
        }
        return result;
    }

    @Override
    public void updateIdProfile(Long userIdId2, Certificate idProfile) throws ErrorCodeException {
        try {
            IdProfileDao idProfileDao = BusinessLogicRegistry.getInstance(IdProfileDao.class);
            // An existing row is updated, matched through oldProfile, which carries only the
            // userIdId. Otherwise the id is set on the new profile and it is inserted.
            boolean profileExists = idProfileDao.existsByUserIdId(userIdId2, connection);
            // The Certificate becomes an IdProfile by way of a field map before either write.
            IdProfile newIdProfile = BusinessLogic.mapToBo(TransferObject.toMap(idProfile), new IdProfile());
            if (profileExists) {
                IdProfile oldProfile = new IdProfile();
                oldProfile.setUserIdId(userIdId2);
                idProfileDao.updateProfile(newIdProfile, oldProfile, connection);
            }
            else {
                newIdProfile.setUserIdId(userIdId2);
                idProfileDao.insertBo(newIdProfile, connection);
            }
        }
        catch (Exception e) {
            // Every failure, whether from the existence check, the mapping or either write, is
            // wrapped with the user id in the message.
            throw new ErrorCodeException("Error while updating IdProfile for UserId " + userIdId2, e);
        }
    }

    @Override
    public Certificate getProfileData(Long userIdId2) throws ErrorCodeException {
        try {
            IdProfileDao idProfileDao = BusinessLogicRegistry.getInstance(IdProfileDao.class);
            return TransferObject.copyToTo(idProfileDao.getByUserIdId(userIdId2, connection), new Certificate());
        }
        catch (Exception e) {
            throw new ErrorCodeException("Error while getting IdProfile for UserId " + userIdId2, e);
        }
    }

    /**
     * Loads the entity that stands for a user id and caches it in the request cache, so repeated
     * display-name calls reuse it. A user id that cannot be found throws code 500.
     */
    private final Entity loadUserIdEntry(Long userIdId2)
            throws SQLException, StatusException, ErrorCodeException {
        Cache<Long, Entity> entityCache = CacheManager.getInstance()
                                                      .<Long, Entity>requestCache(getClass(), Long.class,
                                                                                  Entity.class);
        Entity entry = entityCache.get(userIdId2);
        if (entry == null) {
            UserId userId = BusinessLogicRegistry.getInstance(UserIdService2.class)
                                                 .loadUserIdById(userIdId2, connection);
            if (userId == null) {
                throw new ErrorCodeException("No userId found for ID '" + userIdId2 + "'.", 500);
            }
            // user id type 4: PIN account, 17: SecSign ID
            if (userId.getUserIdTypeId().intValue() == 4) {
                // The PIN is loaded by user id and org only when the user id object does not carry
                // one already.
                if (userId.getPin() == null) {
                    userId.setPin(BusinessLogicRegistry.getInstance(PinAccountManager.class)
                                                       .findPinByUserIdAndOrg(userId.getId(),
                                                                              userId.getOrgId(),
                                                                              connection));
                }
                entry = userId.getPin();
            }
            else if (userId.getUserIdTypeId().intValue() == 17) {
                // A type 17 user id without a SecSign ID row falls back to the plain user id,
                // which then takes the else branch of formatUserId.
                SecSignID id = BusinessLogicRegistry.getInstance(SecSignIdBL.class)
                                                    .getByUserIdId(userIdId2, connection);
                if (id != null) {
                    entry = id;
                }
                else {
                    entry = userId;
                }
            }
            else {
                // Every other type gets its person attached before it is cached.
                userId.setPerson(BusinessLogicRegistry.getInstance(PersonDao2.class)
                                                      .findPerson(userId.getPersonId(),
                                                                  connection));
                entry = userId;
            }
            entityCache.put(userIdId2, entry);
        }
        return entry;
    }

    @Override
    public @NotNull IdProfile getCurrentIdProfile() throws StatusException, SQLException, ErrorCodeException {
        if (userContext instanceof PortalExternalSession2) {
            PortalExternalSession2 sess = (PortalExternalSession2) userContext;
            return IdProfileDao.fromExternalUser(BusinessLogicRegistry.getInstance(ExternalUserService.class)
                                                                      .getByUsername(sess.getSignerEmail(),
                                                                                     userContext.getCurrentOrgId(),
                                                                                     connection));
        }
        else {
            return findIdProfileMerged(userContext.getSecSignId(), userContext.getCurrentOrgId(), true);
        }
    }

    @Override
    public Map<String, Object> getNamedUserInfoMap(String usermapName, Long userIdId)
            throws SQLException, StatusException, ErrorCodeException {
        return getUserInfoMap(usermapName, userIdId, null);
    }

    @Override
    public Map<String, Object> getUserInfoMap(String usermapName, Long userIdId,
                                              Predicate<String> allowedFieldNames) throws SQLException,
                                                                                   StatusException,
                                                                                   ErrorCodeException {
        Map<String, Object> root = new HashMap<>();
        // A null id yields an empty field map with a null id and a null user name.
        if (userIdId == null) {
            root.put(usermapName, Collections.emptyMap());
            root.put(usermapName + "userid", null);
            root.put(usermapName + "username", null);
            return root;
        }
        // For negative ids the user name comes from a server session found by that id for the
        // current org, or it stays null. Zero goes on to the user id lookup below.
        if (userIdId < 0) {
            root.put(usermapName, Collections.emptyMap());
            root.put(usermapName + "userid", userIdId);
            AbstractServerSession session = dataSession.getSessionManager()
                                                       .findSession(userIdId.intValue(), 6,
                                                                    userContext.getCurrentOrgId());
            String sessionUserName = null;
            if (session != null) {
                sessionUserName = session.getIdentifier();
            }
            root.put(usermapName + "username", sessionUserName);
            return root;
        }

        root.put(usermapName + "userid", userIdId);
        UserId userId = userIdService.findUserId(userIdId, userContext.getCurrentOrgId());

        // getDisplayName is the short form, so for SecSign IDs this is the SecSign user name that
        // the profile lookup below uses as its key.
        String userName = getDisplayName(userIdId);
        // Only type 17 users get profile fields, through the merged lookup with the user's own org
        // id. Other types get a profile holding just the user name, so their other fields map to
        // null.
        if (userId.getUserIdTypeId().intValue() == 17) {
            ProfileData idProfile = fillProfileData(userName, userId.getOrgId(), new IdProfile());
            root.put(usermapName, profileToFilteredMap(idProfile, allowedFieldNames));
            root.put(usermapName + "username", userName);
        }
        else {
            IdProfile profile = new IdProfile();
            profile.setUserName(userName);
            root.put(usermapName, profileToFilteredMap(profile, allowedFieldNames));
            root.put(usermapName + "username", userName);
        }
        return root;
    }

    @Override
    public Map<String, Object> getUserInfo(Long userId) throws SQLException, StatusException, ErrorCodeException {
        // Returns the field map stored under "UserInfoAsMap" without a filter, so for a positive
        // id all seven field keys are present.
        return (Map<String, Object>) getNamedUserInfoMap("UserInfoAsMap", userId).get("UserInfoAsMap");
    }

    @Override
    public Map<String, Object> toMap(ProfileData profile) {
        return profileToFilteredMap(profile, null);
    }

    /**
     * Copies seven profile fields under fixed keys: name, title, firstname, lastname,
     * emailaddress, mobilephonenr and company. A null predicate keeps all of them; otherwise a key
     * is kept only if the predicate accepts it, so one accepting only "name" gives a single-entry
     * map. Null field values are stored as null.
     */
    private final Map<String, Object> profileToFilteredMap(ProfileData profile,
                                                           Predicate<String> allowedFields) {
        Map<String, Object> result = new HashMap<>();
        if (allowedFields == null || allowedFields.test("name")) {
            result.put("name", profile.getUserName());
        }
        if (allowedFields == null || allowedFields.test("title")) {
            result.put("title", profile.getTitle());
        }
        if (allowedFields == null || allowedFields.test("firstname")) {
            result.put("firstname", profile.getFirstName());
        }
        if (allowedFields == null || allowedFields.test("lastname")) {
            result.put("lastname", profile.getLastName());
        }
        if (allowedFields == null || allowedFields.test("emailaddress")) {
            result.put("emailaddress", profile.getEmailAddress());
        }
        if (allowedFields == null || allowedFields.test("mobilephonenr")) {
            result.put("mobilephonenr", profile.getMobilePhoneNr());
        }
        if (allowedFields == null || allowedFields.test("company")) {
            result.put("company", profile.getCompanyName());
        }
        return result;
    }

    /**
     * Sets the given name on profileData, then copies title, first and last name, mobile number
     * and e-mail address from the merged profile for that name; the company name is not copied.
     * The Long is passed on as the second argument of findIdProfileMerged, the position
     * getUserInfoMap fills with an org id. Null arguments fail with NullPointerException before
     * any lookup.
     */
    @Override
    public <T extends ProfileData> T fillProfileData(@NotNull String secSignName, @NotNull Long userIdId,
                                                     @NotNull T profileData) throws StatusException, ErrorCodeException {
        Objects.requireNonNull(userIdId, "Cannot get user profile to fill profile data object. OrgId is null.");
        Objects.requireNonNull(secSignName,
                               "Cannot get user profile to fill profile data object. SecSign user name is null.");
        Objects.requireNonNull(profileData,
                               "Cannot get user profile to fill profile data object. ProfileData is null.");
        profileData.setUserName(secSignName);
        IdProfile profile = findIdProfileMerged(secSignName, userIdId, true);
        profileData.setTitle(profile.getTitle());
        profileData.setFirstName(profile.getFirstName());
        profileData.setLastName(profile.getLastName());
        profileData.setMobilePhoneNr(profile.getMobilPhoneNr());
        profileData.setEmailAddress(profile.getEmailAddress());
        return profileData;
    }

}
