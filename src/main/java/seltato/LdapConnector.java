package seltato;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;

/**
 * creates a new connector to access LDAP
 */
public class LdapConnector {

    private Long connectorId;
    private String ldapUrl;
    private String adminAccount;
    private String adminPassword;
    private String baseDn;
    private String userBaseDn;
    private String rootDomainNamingContext;
    private String usernamePattern;
    private boolean useSecureConnection;
    private ExtLdapDir ldapDir;
    private LdapConnectorScope parentDirectory;
    private int cachedHash;
    private String threadKey;

    /**
     * Both caches belong to the connector instance and are shared by all threads, unlike the LDAP
     * clients below.
     */
    private final TypedCache<String, Collection<String>> groupMemberCache = new TypedCache<>();
    private final TypedCache<String, String> userDnCache = new TypedCache<>();

    /**
     * Each thread keeps its own clients keyed by connector, so a connection is never used by two
     * threads at once. Callers must call closeThreadConnections or closeThreadConnection to
     * release them.
     */
    private static ThreadLocal<Map<String, LdapClient>> threadClients = ThreadLocal.withInitial(HashMap::new);

    /**
     * Closes every client cached by any connector in the calling thread. Removing the ThreadLocal
     * makes the next access start with a fresh, empty map.
     */
    public static void closeThreadConnections() {
        Map<String, LdapClient> clients = threadClients.get();
        Logger.logVerbose("Close " + clients.size() + " open LDAP connections in current thread.");

        for (LdapClient client : clients.values()) {
            client.close();
        }
        threadClients.remove();
    }

    public LdapConnector(final Long connectorId, //
                         @NotNull final String ldapUrl, //
                         final String adminAccount, //
                         final String adminPassword, //
                         final String userBaseDn, //
                         final String baseDn, //
                         final String usernamePattern, //
                         final boolean useSecureConnection, //
                         final ExtLdapDir ldapDir) {

        Logger.logInfo("Creating an LDAP connector for " + ldapUrl);
        Objects.requireNonNull(ldapUrl, "Cannot created an LDAP connector without a URL.");

        this.connectorId = connectorId;
        this.ldapUrl = ldapUrl;
        this.adminAccount = adminAccount;
        this.adminPassword = adminPassword;
        this.userBaseDn = userBaseDn;
        this.usernamePattern = usernamePattern;
        this.useSecureConnection = useSecureConnection;

        this.cachedHash = -1;
        // ldapDir has to be assigned before fetchDefaultNamingContext runs below. That call
        // reaches getThreadKey, which builds the per-thread client key from toString() once and
        // then keeps it, and toString includes the server name and directory id taken from
        // ldapDir.
        this.ldapDir = ldapDir;
        this.baseDn = baseDn;

        // baseDn is derived only when none is configured. It is built from the DC components of
        // userBaseDn or, if that is empty too, of adminAccount. Example: adminAccount
        // "CN=admin,OU=IT,DC=example,DC=org" gives baseDn "DC=example,DC=org".
        if (StringUtils.isEmpty(this.baseDn)) {
            this.baseDn = "";
            // Get the DC's of the Domain
            if (StringUtils.isEmpty(this.userBaseDn)) {
                String[] dns = StringUtils.split(adminAccount, ',');
                for (String dn : dns) {
                    dn = dn.trim();
                    // Only components that start with exactly "DC" or "dc" count, so a mixed-case
                    // "Dc=" is not copied. If no component matches, baseDn stays "".
                    if (dn.startsWith("DC") || dn.startsWith("dc")) {
                        if (this.baseDn != null && this.baseDn.length() > 0 && !this.baseDn.endsWith(",")) {
                            this.baseDn += ",";
                        }
                        this.baseDn += dn;
                    }
                }
                // userBaseDn gets the same derived value, which may be "". openLdapConnection
                // rejects only a null userBaseDn, not an empty one.
                this.userBaseDn = this.baseDn;
            } else {
                String[] dns = StringUtils.split(this.userBaseDn, ',');
                for (String dn : dns) {
                    dn = dn.trim();
                    if (dn.startsWith("DC") || dn.startsWith("dc")) {
                        if (this.baseDn != null && this.baseDn.length() > 0 && !this.baseDn.endsWith(",")) {
                            this.baseDn += ",";
                        }
                        this.baseDn += dn;
                    }
                }
            }
        }

        // This contacts the server during construction, so an admin client is opened and cached
        // for the constructing thread. A failure is only logged: the connector is still created
        // and rootDomainNamingContext stays null.
        try {
            this.rootDomainNamingContext = fetchDefaultNamingContext();
        } catch (final Exception e) {
            Logger.logException(e);
            Logger.logWarning("Could not fetch the rootDomainNamingContext of the LDAP server " + ldapUrl + ": " //
                    + e.getMessage());
        }
    }

    public void setParentDirectory(LdapConnectorScope parentDirectory) {
        this.parentDirectory = parentDirectory;
    }

    public String fetchDefaultNamingContext() throws StatusException {
        try {
            Logger.logVerbose("Fetching the default naming context from the LDAP server.");
            return getLdapClient().queryDefaultNamingContext();
        } catch (Exception e) {
            throw new StatusException("Fetching " //
                    + "the default naming context from the LDAP server failed due to: " //
                    + e, e);
        }
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getRootDomainNamingContext() {
        return rootDomainNamingContext;
    }

    public Long getConnectorId() {
        return connectorId;
    }

    /**
     * Converts the given username to a LDAP username by applying the usernamePattern of the LDAP server.
     */
    private final String toLdapUserName(final String userName) throws StatusException, ParseException {
        if (null == userName)
            return null;

        if (StringUtils.isEmpty(this.usernamePattern)) {
            // A backslash after the first character means the name already carries a domain, so it
            // is returned unchanged. A leading backslash (index 0) does not count and falls
            // through to the search.
            if (userName.toLowerCase().indexOf('\\') > 0) {
                Logger.logVerbose("The entered user name '" + userName + "' is already prefixed with a windows" //
                        + " domain name. Using this entered user name identical as LDAP user name.");
                return userName;
            }
            // Use the account name of the SecSignId user found in the LDAP server and use it to query the user
            // attributes.
            try {
                // Only the first search result is used, because both branches return on the first
                // element. The fallback query uses the entered userName without stripping a domain
                // prefix.
                for (ExternalUserData user : searchUsersWithProfiles(userName, true, true)) {
                    // Prefer the distinguishedName attribute if the LDAP server returned it.
                    final List<String> dnList = user.getAttributes().get("distinguishedName");
                    if (null != dnList) {
                        return dnList.get(0);
                    }
                    return queryUser(getUserNameAttribute(), userName, null).getProviderId();
                }
            } catch (StatusException e) {
                throw new StatusException(e.toString(), e);
            }

            // Reached only when the search returned no users at all.
            throw new StatusException("No user found for entered username " + userName //
                    + " in the external LDAP server " + this.getLdapUrl());
        }

        final int patternPos = this.usernamePattern.indexOf('%');
        if (0 > patternPos) {
            // A pattern without '%' is treated as a domain prefix. Example: pattern "CORP" and
            // user "jdoe" give "CORP\jdoe".
            final String ldapUserName = this.usernamePattern + "\\" + userName;
            Logger.logVerbose("The LDAP username pattern does not contain '%'. Hence," //
                    + " the entered user name '" + userName + "' will " //
                    + "be prefixed with the LDAP username pattern '" + this.usernamePattern //
                    + "'. " + "The resulting LDAP username is '" + ldapUserName + "'.");
            return ldapUserName;
        }
        final String postPattern = this.usernamePattern.length() > patternPos + 1 ? //
                this.usernamePattern.substring(patternPos + 1) : "";
        String ldapUserName = this.usernamePattern.substring(0, patternPos) + userName + postPattern;
        Logger.logVerbose("The LDAP username pattern is '" + this.usernamePattern + "'. Hence, the " //
                + "entered user name '" + userName + "' will be converted to the LDAP username '" //
                + ldapUserName + "'.");

        return ldapUserName;
    }

    /**
     * Checks if a given username is present in the configured external LDAP server.
     */
    public boolean userExists(final String userName) {
        Logger.logVerbose("Check if user '" + userName + "' exists in LDAP " + getLdapUrl() + ".");

        final String ldapUserName;
        try {
            // The entered name may be an account name, a mail address or a full name. It is first
            // resolved to the account name through a search, and only that account name is then
            // queried exactly.
            ldapUserName = getUserAccountName(userName);
        } catch (StatusException e) {
            Logger.logVerbose("Cannot get username for user '" + userName + "'" //
                    + " from LDAP server " + getLdapUrl() + "." + e.getMessage());
            return false;
        } catch (ParseException e) {
            Logger.logVerbose("ParseExeption on get username for user '" + userName + "'" //
                    + " from LDAP server " + getLdapUrl() + ".");
            return false;
        }

        final String ldapAttributeNameForUserName = getUserNameAttribute();
        String ldapAttributeNames = null;
        try {
            // Any failure counts as "does not exist", so an unreachable server and an unknown user
            // both give false.
            final String providerId = queryUser(ldapAttributeNameForUserName, ldapUserName, ldapAttributeNames).getProviderId();
            return !StringUtils.isEmpty(providerId);
        } catch (StatusException e) {
            // 32: no such user
            if (e.getStatus() == 32) {
                Logger.logVerbose("User '" + userName + "' not found in LDAP " + getLdapUrl() + ".");
            }
            Logger.logException(e, "Cannot query attribute '" + ldapAttributeNames + "'" //
                    + " from LDAP server " + getLdapUrl() + ".");
            return false;
        } catch (Exception e) {
            Logger.logException(e, "Cannot query attribute '" + ldapAttributeNames + "'" //
                    + " from the LDAP server " + getLdapUrl() + ".");
            return false;
        }
    }

    /**
     * Queries the attributes of the user having a sAMAccountName equal to the given userName.
     */
    public ActiveDirectoryUserProfile getUserProfile(final String userName, final Connection dbConnection) throws StatusException {
        Logger.logVerbose("Get the attributes of the user '" + userName + "' from the LDAP server.");
        // The domain prefix is removed because the user-name attribute holds the bare account
        // name.
        String strippedUserName = stripDomainPrefix(userName);
        return getUserProfileByAttribute(getUserNameAttribute(), strippedUserName, dbConnection);
    }

    /**
     * Queries the attributes of the user having the given attribute equal to the given value.
     *
     * @return null if the user does not exist at the LDAP server
     */
    public ActiveDirectoryUserProfile getUserProfileByAttribute(final String attributeName, final String attributeValue,
                                                                final Connection dbConnection) throws StatusException {
        Logger.logVerbose("Get the attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ".");

        final Map<String, List<String>> attributes;
        try {
            final ExternalUserData user = queryUser(attributeName, attributeValue, null);
            attributes = user.getAttributes();
        } catch (StatusException e) {
            Logger.logException(e);
            // Status 32 means the user does not exist and gives null. Every other failure is
            // rethrown as a StatusException.
            if (e.getStatus() == 32) {
                Logger.logWarning("Cannot query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' cannot be found at the LDAP server " + this.getLdapUrl() + ".");
                return null;
            } else {
                throw new StatusException("Could not query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ": " + e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new StatusException("Failed to query the user attributes of the user having '" + attributeName + "'='" + attributeValue + "' from the LDAP server at " + this.getLdapUrl() + ": " + e.getMessage(), e);
        }

        ActiveDirectoryUserProfile profile = mapToProfile(attributes);
        // The profile is tagged with this directory's id, which is null when no ldapDir is
        // configured.
        profile.getIdProfile().setExtLdapDirId(getExtLdapDirId());

        return profile;
    }

    private final ActiveDirectoryUserProfile mapToProfile(Map<String, List<String>> attributes) {
        final IdProfile idProfile = new IdProfile();
        idProfile.setEmailAddress(firstAttributeValue(attributes.get(getMailAttribute()), "e-mail"));
        idProfile.setFirstName(firstAttributeValue(attributes.get(getFirstNameAttribute()), "first name"));
        idProfile.setLastName(firstAttributeValue(attributes.get(getLastNameAttribute()), "last name"));
        idProfile.setDepartment(firstAttributeValue(attributes.get(getDepartmentAttribute()), "department"));
        idProfile.setTitle(firstAttributeValue(attributes.get(getTitleAttribute()), "title"));
        idProfile.setLanguage(firstAttributeValue(attributes.get(getLanguageAttribute()), "language"));
        idProfile.setMiddleName(firstAttributeValue(attributes.get(getMiddleNameAttribute()), "middle name"));
        idProfile.setBirthPlace(firstAttributeValue(attributes.get(getBirthPlaceAttribute()), "birth place"));
        idProfile.setBirthCountry(firstAttributeValue(attributes.get(getBirthCountryAttribute()), "birth country"));
        idProfile.setNationality(firstAttributeValue(attributes.get(getNationalityAttribute()), "nationality"));
        idProfile.setMobilPhoneNr(firstAttributeValue(attributes.get(getMobileAttribute()), "mobile phone number"));
        idProfile.setLandlineNr(firstAttributeValue(attributes.get(getPhoneAttribute()), "landline phone number"));
        idProfile.setCompanyName(firstAttributeValue(attributes.get(getCompanyAttribute()), "company name"));
        idProfile.setAddress1(firstAttributeValue(attributes.get(getAddress1Attribute()), "address 1"));
        // getCoAttribute, getNationalityAttribute, getBirthCountryAttribute and
        // getMiddleNameAttribute return null when they are not configured. get(null) then finds
        // nothing in the HashMaps built in this class, so those fields stay null.
        idProfile.setCo(firstAttributeValue(attributes.get(getCoAttribute()), "c/o"));
        idProfile.setCity(firstAttributeValue(attributes.get(getCityAttribute()), "city"));
        idProfile.setZipCode(firstAttributeValue(attributes.get(getZipCodeAttribute()), "zip code"));
        idProfile.setState(firstAttributeValue(attributes.get(getStateAttribute()), "state"));
        idProfile.setCountry(firstAttributeValue(attributes.get(getCountryAttribute()), "country"));
        // The id profile takes the configurable attribute, while profile.setUserPrincipalName
        // below always reads the fixed "userPrincipalName". The two can differ when an override is
        // configured.
        idProfile.setUserPrincipalName(firstAttributeValue(attributes.get(getUserPrincipalNameAttribute()), "user principal name"));
        idProfile.setAdObjectGUID(firstAttributeValue(attributes.get(getObjectGuidAttribute()), "objectGUID"));
        idProfile.setAdObjectSid(firstAttributeValue(attributes.get(getObjectSidAttribute()), "objectSid"));
        final ActiveDirectoryUserProfile profile = new ActiveDirectoryUserProfile(idProfile);
        profile.setCn(firstAttributeValue(attributes.get("cn"), "common name"));
        profile.setUserAccount(firstAttributeValue(attributes.get(getUserNameAttribute()), "sAMAccountName"));
        profile.setUserPrincipalName(firstAttributeValue(attributes.get("userPrincipalName"), "userPrincipalName"));
        return profile;
    }

    /**
     * Null or empty lists give null. When an attribute has several values, a warning is logged and
     * the first is used; propertyName is only used for that warning.
     */
    public static String firstAttributeValue(final List<String> attribute, final String propertyName) {
        if (null == attribute || attribute.isEmpty())
            return null;
        if (1 != attribute.size()) {
            Logger.logWarning("Found " + attribute.size() + " LDAP user " + propertyName + " attributes: " //
                    + attribute + ". Will only use the first.");
        }
        return attribute.get(0);
    }

    /**
     * In case the login name is given with a domain name, the last part will be used as username. For example, the
     * login name DOMAIN\USERNAME will be converted to USERNAME.
     */
    public static String stripDomainPrefix(final String userName) {
        // Everything up to the last backslash is dropped. Example: "CORP\jdoe" gives "jdoe", and
        // "A\B\jdoe" gives "jdoe". A name without a backslash is returned unchanged, and a null
        // userName throws NullPointerException.
        final int backslash = userName.lastIndexOf('\\');
        if (backslash >= 0) {
            return StringUtils.removeAll(userName.substring(backslash + 1), "\\");
        }
        return userName;
    }

    /**
     * Returns the account name (usually the sAMAccountName) of the user found for the given user name.
     *
     * @throws StatusException when an error occurs.
     */
    public String getUserAccountName(final String userName) throws StatusException, ParseException {
        // Only the first hit of the pattern search is used, even if it matches several users.
        for (ExternalUserData user : searchUsersWithProfiles(userName, true, true)) {
            return user.getAttributes().get(getUserNameAttribute()).get(0);
        }

        throw new StatusException("No user found for entered usernameMailOrFullName " + userName //
                + " in the external LDAP server " + this.getLdapUrl());
    }

    /**
     * Validates the password for the given username.
     * <p>
     * It connects to the configured LDAP server using the given credential. And checks if the validation succeeds.
     *
     * @return the LDAP username.
     * @throws StatusException when the password cannot be validated successfully.
     */
    public String authenticateUser(final String userName, final String password) throws StatusException, ParseException {
        // An empty password is rejected before any bind. Under the LDAP standard, a simple bind
        // with a name and an empty password is an unauthenticated bind, so it would not prove the
        // password.
        if (StringUtils.isEmpty(password)) {
            throw new StatusException("No password was entered for the user " + userName //
                    + " to be validated at the external LDAP server " + this.getLdapUrl() + ".");
        }
        LdapClient ldapClient = null;
        String ldapUserName = null;
        try {
            // This opens a separate connection instead of using getLdapClient. Binding as the end
            // user changes the identity of that connection, which would otherwise replace the
            // admin identity of the cached per-thread client. The finally block always closes it.
            ldapClient = openLdapConnection();
            // With no usernamePattern, toLdapUserName searches through the cached admin client.
            // Two connections to the server can therefore be open at this point.
            ldapUserName = toLdapUserName(userName);
            Logger.logTrace("Validating the password for the user " + ldapUserName + " (" + userName //
                    + ") entered by the user in the SecSignApp or SecSign ID Server Dashboard.");
            ldapClient.bind(ldapUserName, password);

            // The password log-in is counted only after bind returned without throwing, so wrong
            // passwords are never counted. A licence failure still rejects a log-in whose password
            // was correct.
            try {
                LicenceCounters.getInstance().countPasswordLogIn();
            } catch (LicenceCounterException e) {
                throw new StatusException("Could not approve the Password log-in due to a license problem: " //
                        + e.getMessage(), e);
            }
        } finally {
            if (null != ldapClient) {
                ldapClient.close();
            }
        }
        return ldapUserName;
    }

    /**
     * Reads the account control flag of the given LDAP user and checks if the ACCOUNTDISABLE flag of the
     * userAccountControl flags in the AD.
     *
     * @return false if the ACCOUNTDISABLE flag is not set in the userAccountControl attribute or true if it set.
     */
    public boolean isAccountDisabled(final String userName) throws StatusException {
        final String USERACCOUNTCONTROL = "userAccountControl";
        // Only this bit is tested. Example: a userAccountControl of 514 has bit 0x0002 set (514 &
        // 2 = 2), so the account counts as disabled; 512 & 2 = 0 counts as enabled.
        final long USERACCOUNTCONTROL_ACCOUNTDISABLE = 0x0002;

        // the attribute holding the account name
        final String usernameAttributeName = getUserNameAttribute();

        final ExternalUserData user;
        final String userAccountControlText;
        try {
            user = queryUser(usernameAttributeName, userName, USERACCOUNTCONTROL);
            userAccountControlText = firstAttributeValue(user.getAttributes().get(USERACCOUNTCONTROL), "user account control");
        } catch (Exception e) {
            throw new StatusException("Could not query the " + USERACCOUNTCONTROL + " attribute of the LDAP user '" + userName + "': " + e.getMessage(), e);
        }

        // A missing attribute is an error rather than "enabled", so callers never read a missing
        // value as an active account.
        if (userAccountControlText == null) {
            throw new StatusException("No attribute '" + USERACCOUNTCONTROL + "' found at the LDAP server " + this.getLdapUrl() + " for SecSign ID in DN '" + user.getProviderId() + "' to check if account is disabled.");
        }

        final long userAccountControl = Long.parseLong(userAccountControlText, 10);
        return (userAccountControl & USERACCOUNTCONTROL_ACCOUNTDISABLE) > 0;
    }

    /**
     * Performs a query of at most one user having the given attributeName equal to the given attributeValue in the
     * userBaseDn.
     */
    public ExternalUserData queryUser(final String attributeName, final String attributeValue, final String returnAttributeName) throws StatusException, ParseException {
        return queryUserEntry(getLdapClient(), attributeName, attributeValue, returnAttributeName);
    }

    /**
     * Returns all the attribute names of the schema.
     *
     * @return AD schema attributes.
     * @throws StatusException when an error occurs
     */
    public List<String> querySchemaAttributes(final boolean defaultOnly) throws StatusException {
        try {
            // perform a query on all attribute names
            Logger.logVerbose("Query schema attributes of a user.");
            return getLdapClient().querySchemaAttributes(baseDn, defaultOnly);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Returns the DN of the user having the given objectSid.
     *
     * @throws StatusException when an error occurs
     */
    public synchronized String queryDnByObjectSid(String objectSid) throws StatusException {
        // If the naming context could not be fetched in the constructor, the search runs in
        // userBaseDn instead.
        String namingContext = rootDomainNamingContext == null ? userBaseDn : rootDomainNamingContext;
        try {
            // perform a query for all entries that have that objectSid
            Logger.logVerbose("Query DN of objectSid '" + objectSid + "' in base DN '" + namingContext + "'.");
            return getLdapClient().queryDnByObjectSid(namingContext, objectSid);
        } catch (Exception e) {
            throw new StatusException("Query DN of objectSid '" + objectSid + "' in base DN '" + namingContext + "'" //
                    + " failed due to: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the objectSid of the user or group having the given dn.
     *
     * @throws StatusException when an error occurs
     */
    public synchronized String queryObjectSidByDn(final String dn) throws StatusException {
        try {
            // perform a query for all entries that have that dn
            Logger.logVerbose("Query objectSid of DN '" + dn + "'.");
            return getLdapClient().queryObjectSidByDn(dn);
        } catch (Exception e) {
            throw new StatusException("Query objectSid of DN '" + dn + "' failed due to: " + e.getMessage(), e);
        }
    }

    /**
     * Performs a query on all user groups in the base DN.
     *
     * @return the found groups
     * @throws StatusException wrapping an exception and its message if occurred
     */
    public List<Map<String, List<byte[]>>> queryAllUserGroups() throws StatusException {
        try {
            Logger.logVerbose("Query all user groups from ldap.");
            return getLdapClient().queryAllGroups(baseDn, false);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Performs a query on all user groups whose name matches the given name prefix.
     *
     * @return the found groups
     * @throws StatusException wrapping an exception and its message if occurred
     */
    public List<Map<String, List<byte[]>>> queryUserGroupsByPrefix(String groupName) throws StatusException {
        try {
            Logger.logVerbose("Query all user groups from ldap with name prefix '" + groupName + "'.");
            return getLdapClient().queryGroupsByPrefix(baseDn, false, groupName);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Returns the Organization Units having the given unitName.
     *
     * @param unitName the name of the unit
     * @return the found organizational units
     * @throws StatusException when an error occurs
     */
    public List<Map<String, List<byte[]>>> queryOrganizationalUnits(final String unitName) throws StatusException {
        try {
            // perform a query on all entries that have the class "organizational-unit"
            Logger.logVerbose("Query all organizational units from ldap.");
            return getLdapClient().queryOrganizationalUnits(baseDn, unitName);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Returns the groups having the given group name.
     *
     * @param groupName the name of the group
     * @return A list of groups having the given group name.
     * @throws StatusException when an error occurs
     */
    public List<Map<String, List<byte[]>>> queryUserGroupsByName(String groupName) throws StatusException {
        try {
            // perform a query on all entries that have the class "user-group"
            Logger.logVerbose("Query all user groups from ldap with name '" + groupName + "'.");
            return getLdapClient().queryGroupsByName(baseDn, false, groupName);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Performs a query on all users in the user base DN.
     *
     * @return users
     * @throws StatusException wrapping an exception and its message if occurred
     */
    public List<Map<String, List<byte[]>>> queryAllUsers() throws StatusException {
        try {
            Logger.logVerbose("Query all users from ldap.");
            return getLdapClient().queryAllUsers(userBaseDn);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Performs a query on all users that are members of the given group.
     *
     * @return users
     * @throws StatusException wrapping an exception and its message if occurred
     */
    public List<Map<String, List<byte[]>>> queryUsersInGroup(final String groupName) throws StatusException {
        try {
            Logger.logVerbose("Query users in usergroup '" + groupName + "'.");
            final LdapClient ldapClient = getLdapClient();
            return ldapClient.queryUsers(baseDn, baseDn, null, groupName);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Performs a query for all users in the given organizational unit.
     *
     * @param unitName the organizational unit.
     * @return A list of search result entries.
     * @throws StatusException when the query fails.
     */
    public List<Map<String, List<byte[]>>> queryUsersInOrgUnit(final String unitName) throws StatusException {
        try {
            Logger.logVerbose("Query users in organizational unit '" + unitName + "'.");
            return getLdapClient().queryUsers(userBaseDn, baseDn, unitName, null);
        } catch (final Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    public long countUsers(boolean nestedOrg, boolean disabled) throws StatusException, ParseException {
        return getLdapClient().countUsers(baseDn, nestedOrg, disabled);
    }

    public List<String> listAllGroupNames() throws StatusException, ParseException {
        return getLdapClient().listAllGroupNames(baseDn);
    }

    public List<String> listGroupNames(boolean disabledAccounts) throws StatusException, ParseException {
        return getLdapClient().listGroupNames(baseDn, disabledAccounts);
    }

    public List<ExternalUserData> searchUsers(final String pattern, final boolean incudeDisabled) throws StatusException, ParseException {
        return searchUsersWithProfiles(pattern, incudeDisabled, false);
    }

    public List<ExternalUserData> searchUsersWithProfiles(final String pattern, final boolean incudeDisabled, final boolean queryProfile) throws StatusException, ParseException {
        final LdapClient client = getLdapClient();
        Logger.logVerbose("Query users from ldap for pattern '" + pattern + "'");
        final List<Map<String, List<byte[]>>> entries;
        if (queryProfile) {
            entries = client.searchUsersWithProfiles(userBaseDn, pattern, incudeDisabled, true);
        } else {
            entries = client.searchUsers(userBaseDn, pattern, incudeDisabled);
        }
        final List<ExternalUserData> users = new ArrayList<>();
        if (null != entries) {
            for (final Map<String, List<byte[]>> entry : entries) {
                final Map<String, List<String>> attributes = new HashMap<>();
                for (final Map.Entry<String, List<byte[]>> attMap : entry.entrySet()) {
                    List<byte[]> rawValues = attMap.getValue();
                    final String attName = attMap.getKey();
                    // Attributes with no values are left out of the map, so a lookup for them
                    // gives null rather than an empty list.
                    if (rawValues != null && !rawValues.isEmpty()) {
                        List<String> values = new ArrayList<>();
                        for (byte[] bytes : rawValues) {
                            // No DN is known for search entries here, so null is passed.
                            // ExternalUserData below is also created without a DN.
                            values.add(client.decodeAttributeValue(attName, bytes, null));
                        }
                        attributes.put(attName, values);
                    }
                }

                ActiveDirectoryUserProfile adtUser = mapToProfile(attributes);
                adtUser.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());
                // The id profile is built from every returned attribute, while the raw attributes
                // are still kept for callers such as toLdapUserName.
                ExternalUserData userData = new ExternalUserData(null, this.getUserNameAttribute(), adtUser.getIdProfile(), attributes);

                users.add(userData);
            }
        }

        return users;
    }

    /**
     * Performs a query for all users that have an attribute matching the given name filter with a value matching
     * the given value filter.
     *
     * @param searchForDisabled true, if also disabled user names should be returned
     */
    @NotNull
    public List<ExternalUserData> searchUsersByAttribute(final String attributeNameFilter, final String attributeValueFilter, final boolean searchForDisabled, final boolean queryProfile) throws StatusException, ParseException {
        final LdapClient client = getLdapClient();
        Logger.logVerbose("Query users from ldap for pattern '" + attributeNameFilter + "'");
        final List<Map<String, List<byte[]>>> entries;
        if (queryProfile) {
            entries = client.searchUsersByAttribute(userBaseDn, baseDn, attributeNameFilter, attributeValueFilter, searchForDisabled, true);
        } else {
            entries = client.searchUsersByAttribute(userBaseDn, baseDn, attributeNameFilter, attributeValueFilter, searchForDisabled, false);
        }
        final List<ExternalUserData> users = new ArrayList<>();
        if (null != entries) {
            for (final Map<String, List<byte[]>> entry : entries) {
                final Map<String, List<String>> attributes = new HashMap<>();
                for (final Map.Entry<String, List<byte[]>> attMap : entry.entrySet()) {
                    List<byte[]> rawValues = attMap.getValue();
                    final String attName = attMap.getKey();
                    if (rawValues != null && !rawValues.isEmpty()) {
                        List<String> values = new ArrayList<>();
                        for (byte[] bytes : rawValues) {
                            values.add(client.decodeAttributeValue(attName, bytes, null));
                        }
                        attributes.put(attName, values);
                    }
                }

                ActiveDirectoryUserProfile adUser = mapToProfile(attributes);
                adUser.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());
                ExternalUserData userData = new ExternalUserData(null, this.getUserNameAttribute(), adUser.getIdProfile(), attributes);
                users.add(userData);
            }
        }
        return users;
    }

    /**
     * Performs the membership test in the LDAP server. Calls {@link #isUserInGroup(String, String, String[])} with a
     * single groupName argument within an array.
     *
     * @param userName  the login name of the user to find in LDAP
     * @param userDn    the full DN of the user to check
     * @param groupName the short name of the group in which to look for.
     * @return true if the user is in the group, false otherwise
     * @throws StatusException when looking up the group at the LDAP server fails
     */
    public boolean isMemberOfGroup(final String userName, final String userDn, final String groupName) throws StatusException, ParseException {
        return isUserInGroup(userName, userDn, new String[]{groupName});
    }

    /**
     * Removes all white spaces on the left hand side and the the right hand side of the key=value pairs and makes all
     * keys and values lower case.
     *
     * <pre>
     * <code>
     * String nomalized = normalizeDn(" CN=Jane Doe, ou=sales,Dc=Example , dC = Org ");
     * assertEquals("cn=jane doe,ou=sales,dc=example,dc=org", nomalized);
     * </code>
     * </pre>
     */
    public static String normalizeDn(final String inputDn) {
        if (inputDn != null) {

            final StringBuilder normalizedDn = new StringBuilder();
            boolean backslash = false;
            StringBuilder keyValue = new StringBuilder();
            for (int i = 0; i < inputDn.length(); i++) {
                final char ch = inputDn.charAt(i);
                // A backslash escapes the next character, so an escaped comma does not split the
                // DN. The backslash itself is dropped. Example: "cn=Doe\, Jane,dc=org" becomes
                // "cn=doe, jane,dc=org".
                if (backslash) {
                    backslash = false;
                    keyValue.append(ch);
                } else {
                    if (ch == '\\') {
                        backslash = true;
                    } else if (ch == ',') {
                        String normalizedKey = keyValue.toString();
                        keyValue = new StringBuilder();
                        // Each part must split into exactly one key and one value. A value that
                        // contains '=' yields more than two pieces, so the input is returned
                        // unchanged.
                        final String[] normalizedKeyParts = normalizedKey.split("=");
                        if (normalizedKeyParts.length != 2) {
                            Logger.logError("Cannot normalize the DN '" + inputDn + "' since it contains a key" //
                                    + " value part that does not have the length 2.");
                            return inputDn;
                        }
                        normalizedKey = normalizedKeyParts[0].trim().toLowerCase();
                        String value = normalizedKeyParts[1].trim().toLowerCase();
                        normalizedKey = normalizedKey + "=" + value;
                        if (normalizedDn.length() > 0)
                            normalizedDn.append(",");
                        normalizedDn.append(normalizedKey);
                    } else {
                        keyValue.append(ch);
                    }
                }
            }

            final String lastKeyPart = keyValue.toString();
            // This also covers the only part of a DN without commas. An empty input or a trailing
            // comma leaves an empty last part, which makes the method return the input unchanged.
            final String[] normalizedKeyParts = lastKeyPart.split("=");
            if (normalizedKeyParts.length == 2) {
                String normalizedKey = normalizedKeyParts[0].trim().toLowerCase();
                String value = normalizedKeyParts[1].trim().toLowerCase();
                normalizedKey = normalizedKey + "=" + value;
                if (normalizedDn.length() > 0)
                    normalizedDn.append(",");
                normalizedDn.append(normalizedKey);
            } else {
                Logger.logError("Cannot normalize the DN '" + inputDn + "' since it contains a last key" //
                        + " value part that does not have the length 2.");
                return inputDn;
            }

            return normalizedDn.toString();
        }

        // Null input gives null, so callers that then call equalsIgnoreCase need a non-null DN.
        return null;
    }

    /**
     * Looks up a user identified by an attribute at the given LDAP server and check if that user is a member of one of
     * the given groups by looking it up at the LDAP server.
     *
     * @param usersAccountName the login name of the user to find in LDAP
     * @param userDn           the full DN of the user to check
     * @param groupNames       the short names of the groups in which to look for.
     * @return true if the user is in the group, false otherwise
     * @throws StatusException when a query to the LDAP server fails.
     */
    public boolean isUserInGroup(@NotNull final String usersAccountName, final String userDn, @NotNull final String[] groupNames) throws StatusException, ParseException {
        Objects.requireNonNull(usersAccountName, "usersAccountName is null in isUserInGroup()");
        Objects.requireNonNull(groupNames, "groupName is null in isUserInGroup()");

        Collection<String> members;
        // the DN of the user; once found it is reused for the following groups
        String ldapUserDN = userDn;
        // ldapUserDN is resolved at most once and then reused for every later group in the array.
        for (String groupName : groupNames) {

            // Both settings are read from ldapDir on each pass and fall back to false and 0 when
            // no directory is set.
            final boolean sAMAccountNameOnly = isSamAccountNameOnly();
            int nestedGroupsDepth = getNestedGroupsDepth();
            Logger
                    .logVerbose("Checking if '" + usersAccountName + "' is a member of the LDAP usergroup '" //
                            + groupName + "' at the LDAP server '" + ldapUrl + "', sAMAccountNameOnly=" + sAMAccountNameOnly //
                            + ", lookupNestedGroupsDepth=" + nestedGroupsDepth);

            // queryGroupMembers() caches the result
            members = queryGroupMembers(groupName, sAMAccountNameOnly, nestedGroupsDepth);

            // A group whose member query returned null is treated as missing and skipped. The next
            // group is still checked.
            if (members == null) {
                Logger.logError("LDAP usergroup '" + groupName + "' does not exist. Hence '" + usersAccountName + "' cannot be a member of it.");
                continue;
            }
            if (sAMAccountNameOnly) {
                // compare the sAMAccountNames
                String shortUserName = stripDomainPrefix(usersAccountName);
                for (final String member : members) {
                    if (shortUserName.equalsIgnoreCase(member)) {
                        Logger.logVerbose("User '" + shortUserName + "' is a member of the LDAP usergroup '" + groupName + "'.");
                        return true;
                    }
                }
            } else {
                // from the LDAP cache by user name and LDAP server name
                final String ldapUserDNKey = "SecSignLdapConnector::" //
                        + "userDN=" + getLdapUrl() + "." + usersAccountName;
                if (null == ldapUserDN) {
                    final Optional<String> ldapUserDnFromCache = userDnCache.find(ldapUserDNKey);
                    if (ldapUserDnFromCache.isPresent()) {
                        Logger.logVerbose("Found DN='" + ldapUserDnFromCache.get() //
                                + "' of user '" + usersAccountName + "' in the cache.");
                        ldapUserDN = ldapUserDnFromCache.get();
                    }
                }

                // look up the DN at the candidate LDAP servers
                if (null == ldapUserDN) {
                    final String shortUserName = stripDomainPrefix(usersAccountName);

                    // The connectors are tried in order, and the first one that finds the user
                    // wins. Only status 32 moves on to the next connector.
                    for (LdapConnector candidateConnector : getCandidateConnectors(usersAccountName)) {
                        try {
                            // The user-name attribute of this connector is used even when the
                            // query runs on another candidate connector.
                            ldapUserDN = candidateConnector.queryUser(getUserNameAttribute(), shortUserName, null).getProviderId();
                            Logger.logVerbose("The DN of the user '" + usersAccountName + "' is '" + ldapUserDN + "'.");
                            // Found DNs are cached for 60 minutes, so changes to the user's DN in
                            // the directory are seen only after that.
                            userDnCache.put(ldapUserDNKey, ldapUserDN, //
                                    TimeUnit.MINUTES.toMillis(60L));
                            // Records which directory the user was found in. findDirectoriesOfUser
                            // can then return it as the candidate on later lookups.
                            if (null != parentDirectory) {
                                parentDirectory.setDirectoryOfUser(candidateConnector.parentDirectory, usersAccountName);
                            }
                            break;
                        } catch (StatusException e) {
                            if (e.getStatus() == 32) {
                                Logger.logWarning("Could not find the DN of the user '" + usersAccountName + "'" //
                                        + " at the LDAP server '" + candidateConnector + "'." //
                                        + " Will try the next LDAP Server. " + e.getMessage());
                            } else {
                                // Any error other than status 32 aborts the whole membership
                                // check, instead of counting as "not a member".
                                throw e;
                            }
                        }
                    }
                }
                // still null means that the user was not found at the LDAP server
                if (null == ldapUserDN) {
                    Logger.logWarning("Could not find the DN of the user '" + usersAccountName + "'" //
                            + " at any LDAP server. Hence, they are regarded as not member of the group '" + groupName + "'.");
                    return false;
                }

                // Both sides are normalized and also compared ignoring case. A DN that normalizeDn
                // cannot parse comes back unchanged and is still compared case-insensitively.
                final String ldapUserDnNormalizeWithCaching = normalizeDn(ldapUserDN);
                for (final String ldapMember : members) {
                    final String ldapMemberNormalizedWithCaching = normalizeDn(ldapMember);
                    if (ldapUserDnNormalizeWithCaching.equalsIgnoreCase(ldapMemberNormalizedWithCaching)) {
                        Logger.logVerbose("User '" + usersAccountName + "' (" + ldapUserDN + ") is a member of the LDAP usergroup '" + groupName + "'.");
                        return true;
                    }
                }
            }
        }
        // else: the user was not found in any group
        Logger.logVerbose("User '" + usersAccountName + "' is not among the members of the LDAP usergroups '" + Arrays.toString(groupNames) + "'.");
        return false;
    }

    /**
     * Without a parent directory, only this connector is a candidate. If the parent knows
     * directories for the user, only those of type LdapConnectorScope are used, which can leave
     * the list empty. Otherwise the parent's own connector is used.
     */
    private final List<LdapConnector> getCandidateConnectors(String userName) {
        final LdapConnectorScope directoryService = parentDirectory;
        final List<LdapConnector> candidates = new ArrayList<>();
        if (null != directoryService) {
            List<DirectoryService> candidateDirectories = directoryService.findDirectoriesOfUser(userName);
            if (!candidateDirectories.isEmpty()) {
                for (DirectoryService dirItem : candidateDirectories) {
                    if (dirItem instanceof LdapConnectorScope) {
                        candidates.add(((LdapConnectorScope) dirItem).getConnector());
                    }
                }
            } else {
                candidates.add(directoryService.getConnector());
            }
        } else {
            candidates.add(this);
        }
        return candidates;
    }

    /**
     * Performs a query for the members of a specific user group, whose name is also in the cache key.
     *
     * @param sAMAccountNameOnly If only the sAMAccountName is used to search for the user account.
     * @param depth              if 0 than no recursive search is done.
     */
    private final Collection<String> queryGroupMembers(
            /* cache key */final String groupName, final boolean sAMAccountNameOnly, int depth //
    ) throws StatusException {

        // The cache key covers the URL and the group name only. The sAMAccountNameOnly flag and
        // the depth, which change what the members look like, are not part of the key. Entries are
        // kept for 5 minutes.
        final String usersInGroupCacheKey = "SecSignLdapConnector::" //
                + "queryUserNamesInGroupInLdap=" + getLdapUrl() + "." + groupName;
        final Optional<Collection<String>> optionalMembers = groupMemberCache.find(usersInGroupCacheKey);
        if (optionalMembers.isPresent()) {
            Logger.logVerbose("Found " + optionalMembers.get() + " as members of group '" + groupName + "' in the cache.");
            return optionalMembers.get();
        }
        try {
            Logger.logVerbose("Query members of user group '" + groupName + "'.");
            // Failures are wrapped and never cached, so the next call queries the server again.
            final Collection<String> members = getLdapClient().queryGroupMembers(baseDn, groupName, true, sAMAccountNameOnly, depth, true, parentDirectory);
            Logger.logVerbose("Found " + members + " as members of group '" + groupName + "'.");
            groupMemberCache.put(usersInGroupCacheKey, members, //
                    TimeUnit.MINUTES.toMillis(5L));
            return members;
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Returns the groups of which the user is a member.
     *
     * @param userName user to be queried
     * @return the groups, where the user is a member
     */
    public List<String> queryUserGroupsOfUser(final String userName) throws StatusException {
        try {
            int nestedGroupDepth = getNestedGroupsDepth();

            Logger.logVerbose("Query usergroups of user '" + userName + "'.");
            final List<String> userNamesInGroup = getLdapClient().queryGroupsOfUser(userBaseDn, baseDn, userName, true, nestedGroupDepth, parentDirectory);
            Logger.logVerbose("Found " + userNamesInGroup + " the user '" + userName + "' is member.");

            return userNamesInGroup;
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }
    }

    /**
     * Performs a query for the DNs of the groups having the provided groupName in which the user with the given
     * userName is a member. Converts the group DNs into group names.
     *
     * @param userName the user whose groups are to be queried.
     * @return A list of group names where the user with the given userName is a member.
     */
    public String[] queryGroupsOfUser(final String groupName, final String userName) throws StatusException, ParseException {
        return findGroupsOfUser(getLdapClient(), groupName, userName);
    }

    /**
     * Performs a query for all sub groups of the group having the given groupName and returns those in which the
     * given user is a member.
     *
     * @param groupName group to query subgroups
     * @param userName  user, to filter the groups
     * @return names of the groups where the user is a member
     */
    private final String[] findGroupsOfUser(final LdapClient client, final String groupName, final String userName) throws StatusException, ParseException {

        // start by finding sub groups of the given groupName,
        // those will be used to look up the user membership.
        final List<String> allSubGroups = new ArrayList<>();
        try {
            // Depth 0 means only the direct members of the group are fetched, without recursion.
            allSubGroups.addAll(client.queryGroupMembers(baseDn, groupName, true, false, 0, false, parentDirectory));
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query for sub groups of '" + groupName + "' in base DN '" + baseDn + "'" //
                    + " at " + client + " failed due to " + e, e);
        }

        // find all groups where the user is a member
        final List<String> groupsWhereUserIsMember;
        try {
            groupsWhereUserIsMember = client.queryGroupsOfUser(userBaseDn, baseDn, userName, false, 0, parentDirectory);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query for groups in which the user '" + userName + "' is member" //
                    + " in user base DN '" + userBaseDn + "' and group base DN '" + baseDn + "' at " + client //
                    + " failed due to " + e, e);
        }

        // find the membership
        final Set<String> usersGroupDns = allSubGroups.stream().distinct().filter(groupsWhereUserIsMember::contains).collect(Collectors.<String>toSet());
        final List<String> usersGroups = new ArrayList<>();

        for (final String groupDn : usersGroupDns) {
            usersGroups.add(client.getGroupName(groupDn));
        }

        Logger.logInfo("The user '" + userName + "' in user base DN '" + userBaseDn //
                + "' and group base DN '" + baseDn + "' is member of the groups: " + usersGroups + ".");

        // The names come from a Set, so their order is not defined.
        return usersGroups.toArray(new String[0]);
    }

    /**
     * Queries the members of the group having the given name or DN in the given scope DN up to the given depth.
     */
    public Collection<String> queryMembers(final String scopeDN, final String ouOrCnOfGroup, final int maxDepth) throws StatusException, ParseException {
        return getLdapClient().queryMembers(scopeDN, ouOrCnOfGroup, parentDirectory, maxDepth);
    }

    /**
     * Queries the LDAP server at the given ldapClient for at most one user having the given attributeName equal to the
     * given attributeValue in the userBaseDn.
     *
     * @param ldapClient          to query the LDAP server.
     * @param attributeName       of the user to search for.
     * @param attributeValue      to use as a filter for the search.
     * @param returnAttributeName to return
     * @return the user data including the DN of the LDAP user.
     * @throws StatusException when the query failed or no user with the attributeName=attributeValue was found.
     */
    private final ExternalUserData queryUserEntry(final LdapClient ldapClient, final String attributeName, final String attributeValue, final String returnAttributeName //
    ) throws StatusException, ParseException {
        final EqualityFilter eqFilter = new EqualityFilter(attributeName, attributeValue);
        final List<EqualityFilter> filterList = new ArrayList<>();
        filterList.add(new EqualityFilter("objectClass", getUserObjectClass()));
        filterList.add(eqFilter);

        final List<SearchResultEntry> searchResultEntries;
        try {
            // get the results for the query
            searchResultEntries = ldapClient.search(userBaseDn, returnAttributeName == null ? null : new String[]{returnAttributeName}, //
                    2, // subtree scope
                    3, // always dereference aliases
                    30, // time limit of 30 seconds
                    filterList);
        } catch (Exception e) {
            throw new StatusException("SecSign ID LDAP query failed due to " + e, e);
        }

        if (searchResultEntries == null || searchResultEntries.isEmpty()) {
            // Status 32 marks "no such entry". userExists, getUserProfileByAttribute and
            // isUserInGroup test for exactly this code to tell a missing user from a failed
            // query, so it must stay 32.
            throw new StatusException(32, "No LDAP users found with " + attributeName + "='" + attributeValue + "' in base DN='" + userBaseDn
                    + "' at the external LDAP server " + this.getLdapUrl() + ".");
        }

        // Several hits on the user-name attribute are an error, because that name has to identify
        // one account. Several hits on any other attribute only log, and the first entry's DN is
        // used.
        if (searchResultEntries.size() > 1) {
            if (attributeName.equalsIgnoreCase(getUserNameAttribute())) {
                throw new StatusException("Found " + searchResultEntries.size() + " users with " + attributeName + "='" + attributeValue //
                        + "' in base DN='" + userBaseDn + "' at the external LDAP server " + this.getLdapUrl() + ".");
            } else {
                Logger.logInfo("Found " + searchResultEntries.size() + " entries with " + attributeName + "='" + attributeValue //
                        + "' in base DN='" + userBaseDn + "' at the external LDAP server " + this.getLdapUrl() + ". Will return the first.");
            }
        }

        final SearchResultEntry user = searchResultEntries.get(0);
        final String userDN = user.getDn();

        Map<String, List<String>> attributes = new HashMap<>();
        // collect the attributes of the first returned entry only
        for (String attName : user.getAttributeNames()) {

            List<byte[]> rawValues = user.getValues(attName);
            List<String> values = new ArrayList<>();
            for (byte[] bytes : rawValues) {
                values.add(ldapClient.decodeAttributeValue(attName, bytes, userDN));
            }
            attributes.put(attName, values);
        }

        return new ExternalUserData(userDN, this.getUserNameAttribute(), (IdProfile) null, attributes);

    }

    /**
     * Opens a new LDAP client for this LDAP server.
     *
     * @return the open ldapClient.
     * @throws StatusException when no base DN is configured, the URL is invalid or the connection fails.
     */
    private final LdapClient openLdapConnection() throws StatusException {
        // When baseDn is configured, the constructor leaves userBaseDn as given. A null userBaseDn
        // therefore reaches this point and makes both admin and user connections fail.
        if (null == userBaseDn) {
            throw new StatusException("Cannot look up user attributes at the external LDAP server " //
                    + this.getLdapUrl() + " for SecSign ID log-in, because no base DN was configured.");
        }

        final CrlUrl ldapUri;
        try {
            ldapUri = new CrlUrl(ldapUrl);
        } catch (Exception e) {
            throw new StatusException("LDAP URL '" + ldapUrl + "' for SecSign ID" //
                    + " log-in is not a valid URL", e);
        }

        Logger.logTrace("Opening a connection to the external LDAP server for SecSign ID" //
                + " log-in at " + ldapUri);
        Map<String, String> configuredListOfAttributes = null;
        Map<String, String> configuredListOfGroups = null;

        if (ldapDir != null) {

            // The keys are the default attribute names and the values are the configured
            // overrides. Empty overrides are left out, and without an ldapDir both maps stay null.
            configuredListOfAttributes = new HashMap<>();
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrMail())) {
                configuredListOfAttributes.put("mail", this.ldapDir.getLdapAttrMail());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrFirstName())) {
                configuredListOfAttributes.put("givenName", this.ldapDir.getLdapAttrFirstName());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrLastName())) {
                configuredListOfAttributes.put("sn", this.ldapDir.getLdapAttrLastName());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrUserName())) {
                configuredListOfAttributes.put("sAMAccountName", this.ldapDir.getLdapAttrUserName());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrGroupName())) {
                configuredListOfAttributes.put("userGroupCN", this.ldapDir.getLdapAttrGroupName());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrMemberOf())) {
                configuredListOfAttributes.put("memberOf", this.ldapDir.getLdapAttrMemberOf());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrMember())) {
                configuredListOfAttributes.put("member", this.ldapDir.getLdapAttrMember());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapAttrOu())) {
                configuredListOfAttributes.put("ou", this.ldapDir.getLdapAttrOu());
            }

            // This map holds object-class overrides keyed by the default class name.
            configuredListOfGroups = new HashMap<>();
            if (!StringUtils.isEmpty(this.ldapDir.getLdapClassUser())) {
                configuredListOfGroups.put("user", this.ldapDir.getLdapClassUser());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapClassPerson())) {
                configuredListOfGroups.put("person", this.ldapDir.getLdapClassPerson());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapClassGroup())) {
                configuredListOfGroups.put("group", this.ldapDir.getLdapClassGroup());
            }
            if (!StringUtils.isEmpty(this.ldapDir.getLdapClassOrgUnit())) {
                configuredListOfGroups.put("organizationalUnit", this.ldapDir.getLdapClassOrgUnit());
            }
        }

        try {
            return new LdapClient(ldapUri, this.useSecureConnection, AppContext.getDefault(), configuredListOfAttributes, configuredListOfGroups);
        } catch (Exception e) {
            throw new StatusException("Connection to the external LDAP server " + this.getLdapUrl() + " for SecSign ID log-in at " + ldapUri + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns an open and logged in LDAP Client or a StatusException is thrown if this failed.
     */
    private final synchronized LdapClient getLdapClient() throws StatusException {
        final LdapClient ldapClientFromCache = getCachedClient();
        // A cached client that is no longer connected is not reused. A new one is opened, bound
        // and stored under the same key, which replaces the old map entry without closing it.
        if (ldapClientFromCache != null && ldapClientFromCache.isConnected()) {
            Logger.logVerbose("Use LDAP client to LDAP server " + getLdapUrl() + " from local thread cache.");
            // The connected, cached client is refreshed before it is handed out. Every caller in
            // this thread then shares the same admin-bound connection.
            ldapClientFromCache.refresh();
            return ldapClientFromCache;
        }

        Logger.logVerbose("LDAP server admin login using the account " + adminAccount //
                + " at LDAP server " + getLdapUrl() + ".");
        final LdapClient ldapClient = openLdapConnection();
        // The client goes into the thread map only after the admin bind returns. If bind throws,
        // nothing is cached and the next call opens and binds again.
        ldapClient.bind(adminAccount, adminPassword);
        return cacheClient(ldapClient);
    }

    public synchronized void closeThreadConnection() {
        // The entry is removed even when its client is no longer connected. Only a connected
        // client is closed.
        final LdapClient ldapClientFromCache = removeCachedClient();
        if (ldapClientFromCache != null && ldapClientFromCache.isConnected()) {
            ldapClientFromCache.close();
        }
    }

    private final LdapClient getCachedClient() {
        return threadClients.get().get(getThreadKey());
    }

    private final LdapClient cacheClient(final LdapClient ldapClient) {
        threadClients.get().put(getThreadKey(), ldapClient);
        return ldapClient;
    }

    private final LdapClient removeCachedClient() {
        final Map<String, LdapClient> clients = threadClients.get();
        final LdapClient removedClient = clients.get(getThreadKey());
        clients.remove(getThreadKey());
        return removedClient;
    }

    private final String getThreadKey() {
        if (threadKey == null) {
            // The key is built from toString() the first time it is needed and never rebuilt, so
            // it covers the URL, the server name and the directory id. Connectors that agree on
            // all three share one client per thread, and hashCode and equals rest on this same
            // string.
            threadKey = toString();
        }
        return threadKey;
    }

    /**
     * @return the URL of the LDAP server this connector connects to.
     */
    public String getLdapUrl() {
        return ldapUrl;
    }

    /**
     * @return the name of the configured LDAP Server, or null if none configured.
     */
    public String getLdapServerName() {
        return this.ldapDir != null ? this.ldapDir.getServerName() : null;
    }

    /**
     * @return the LDAP attribute name that holds the user name (sAMAccountName).
     */
    public String getUserNameAttribute() {
        // The default "sAMAccountName" is used whenever no override is set. queryUserEntry uses
        // this same name to decide whether several hits are an error.
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrUserName())) {
            return this.ldapDir.getLdapAttrUserName();
        }
        return "sAMAccountName";
    }

    /**
     * @return the LDAP attribute name of the attribute that determines the group name, cn by default.
     */
    public String getGroupNameAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrGroupName())) {
            return this.ldapDir.getLdapAttrGroupName();
        }
        return "cn";
    }

    /**
     * @return the LDAP object class that determines a user.
     */
    public String getUserObjectClass() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapClassUser())) {
            return this.ldapDir.getLdapClassUser();
        }
        return "user";
    }

    /**
     * @return the LDAP attribute name for the email address, mail by default.
     */
    public String getMailAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrMail())) {
            return this.ldapDir.getLdapAttrMail();
        }
        return "mail";
    }

    public String getFirstNameAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrFirstName())) {
            return this.ldapDir.getLdapAttrFirstName();
        }
        return "givenName";
    }

    public String getLastNameAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrLastName())) {
            return this.ldapDir.getLdapAttrLastName();
        }
        return "sn";
    }

    public String getCountryAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrCountry())) {
            return this.ldapDir.getLdapAttrCountry();
        }
        return "c";
    }

    public String getStateAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrState())) {
            return this.ldapDir.getLdapAttrState();
        }
        return "st";
    }

    public String getZipCodeAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrZipCode())) {
            return this.ldapDir.getLdapAttrZipCode();
        }
        return "postalCode";
    }

    public String getCityAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrCity())) {
            return this.ldapDir.getLdapAttrCity();
        }
        return "l";
    }

    /**
     * The null default makes the c/o field empty unless an attribute is configured.
     */
    public String getCoAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrCo())) {
            return this.ldapDir.getLdapAttrCo();
        }
        return null;
    }

    public String getAddress1Attribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrAddress1())) {
            return this.ldapDir.getLdapAttrAddress1();
        }
        return "streetAddress";
    }

    public String getCompanyAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrCompany())) {
            return this.ldapDir.getLdapAttrCompany();
        }
        return "company";
    }

    public String getDepartmentAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrDepartment())) {
            return this.ldapDir.getLdapAttrDepartment();
        }
        return "department";
    }

    public String getPhoneAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrPhone())) {
            return this.ldapDir.getLdapAttrPhone();
        }
        return "telephoneNumber";
    }

    public String getMobileAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrMobile())) {
            return this.ldapDir.getLdapAttrMobile();
        }
        return "mobile";
    }

    public String getNationalityAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrNationality())) {
            return this.ldapDir.getLdapAttrNationality();
        }
        return null;
    }

    public String getBirthCountryAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrBirthCountry())) {
            return this.ldapDir.getLdapAttrBirthCountry();
        }
        return null;
    }

    public String getBirthPlaceAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrBirthPlace())) {
            return this.ldapDir.getLdapAttrBirthPlace();
        }
        return "birthLocation";
    }

    public String getMiddleNameAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrMiddleName())) {
            return this.ldapDir.getLdapAttrMiddleName();
        }
        return null;
    }

    public String getLanguageAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrLanguage())) {
            return this.ldapDir.getLdapAttrLanguage();
        }
        return "preferredLanguage";
    }

    public String getTitleAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrTitle())) {
            return this.ldapDir.getLdapAttrTitle();
        }
        return "title";
    }

    public String getUserPrincipalNameAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrUserPrincipalName())) {
            return this.ldapDir.getLdapAttrUserPrincipalName();
        }
        return "userPrincipalName";
    }

    public String getObjectGuidAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrObjectGuid())) {
            return this.ldapDir.getLdapAttrObjectGuid();
        }
        return "objectGUID";
    }

    public String getObjectSidAttribute() {
        if (null != this.ldapDir && !StringUtils.isEmpty(this.ldapDir.getLdapAttrObjectSid())) {
            return this.ldapDir.getLdapAttrObjectSid();
        }
        return "objectSid";
    }

    /**
     * @return The configured flag if just the account name should be taken for group membership queries.
     */
    private final boolean isSamAccountNameOnly() {
        // When the flag is unset, membership checks compare DNs rather than account names.
        return null != ldapDir && null != ldapDir.getSamAccountNameOnly() //
                ? ldapDir.getSamAccountNameOnly() : false;
    }

    /**
     * @return The nested group depth that should be used to ask for group membership. The depth value indicates how
     *         deep groups are looked up for indirect memberships.
     */
    private final int getNestedGroupsDepth() {
        // A depth of 0, which is also the default, turns off the nested group lookup.
        return null != ldapDir && null != ldapDir.getNestedGroupsDepth() //
                ? ldapDir.getNestedGroupsDepth().intValue() : 0;
    }

    /**
     * The configured LDAP filter attributes.
     */
    public String[] getLdapFilterAttributes() {
        if (this.ldapDir == null) {
            return null;
        }
        return ldapDir.getLdapFilterAttributes();
    }

    /**
     * The configured LDAP attributes of a group.
     */
    public String[] getLdapGroupAttributes() {
        if (this.ldapDir == null) {
            return null;
        }
        return ldapDir.getLdapGroupAttributes();
    }

    /**
     * The configured LDAP attributes of an OU.
     */
    public String[] getLdapOuAttributes() {
        if (this.ldapDir == null) {
            return null;
        }
        return ldapDir.getLdapOuAttributes();
    }

    /**
     * The configured LDAP attributes of a user.
     */
    public String[] getLdapUserAttributes() {
        if (this.ldapDir == null) {
            return null;
        }
        return ldapDir.getLdapUserAttributes();
    }

    public Long getExtLdapDirId() {
        return this.ldapDir == null ? null : this.ldapDir.getId();
    }

    public ExtLdapDir getExtLdapDir() {
        return ldapDir;
    }

    @Override
    public String toString() {
        return "SecSignLdapConnector [getLDAPServerUrl()=" + getLdapUrl() + ", getLDAPServerName()=" + getLdapServerName() //
                + ", getExtLdapDirId()=" + getExtLdapDirId() + "]";
    }

    @Override
    public int hashCode() {
        // -1 marks "not yet computed". A negative hash is never stored, so it is recomputed on
        // each call and gives the same value every time.
        if (cachedHash < 0) {
            cachedHash = getThreadKey().hashCode();
        }
        return cachedHash;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two connectors are equal when their hash codes match, and those come from the
        // toString-based thread key.
        return (obj instanceof LdapConnector) ? obj.hashCode() == this.hashCode() : false;
    }

    /**
     * The names returned are IdProfile property names in a fixed order. idProfile must not be
     * null.
     */
    public static String[] getMissingProfileFields(IdProfile idProfile) {
        ArrayList<String> missingList = new ArrayList<>();
        if (null == idProfile.getTitle()) {
            missingList.add("title");
        }
        if (null == idProfile.getLanguage()) {
            missingList.add("language");
        }
        if (null == idProfile.getFirstName()) {
            missingList.add("firstName");
        }
        if (null == idProfile.getMiddleName()) {
            missingList.add("middleName");
        }
        if (null == idProfile.getLastName()) {
            missingList.add("lastName");
        }
        if (null == idProfile.getBirthPlace()) {
            missingList.add("birthPlace");
        }
        if (null == idProfile.getBirthCountry()) {
            missingList.add("birthCountry");
        }
        if (null == idProfile.getNationality()) {
            missingList.add("nationality");
        }
        if (null == idProfile.getEmailAddress()) {
            missingList.add("emailAddress");
        }
        if (null == idProfile.getMobilPhoneNr()) {
            missingList.add("mobilPhoneNr");
        }
        if (null == idProfile.getLandlineNr()) {
            missingList.add("landlineNr");
        }
        if (null == idProfile.getDepartment()) {
            missingList.add("department");
        }
        if (null == idProfile.getCompanyName()) {
            missingList.add("companyName");
        }
        if (null == idProfile.getAddress1()) {
            missingList.add("address1");
        }
        if (null == idProfile.getCo()) {
            missingList.add("co");
        }
        if (null == idProfile.getCity()) {
            missingList.add("city");
        }
        if (null == idProfile.getZipCode()) {
            missingList.add("zipCode");
        }
        if (null == idProfile.getState()) {
            missingList.add("state");
        }
        if (null == idProfile.getCountry()) {
            missingList.add("country");
        }
        if (null == idProfile.getUserPrincipalName()) {
            missingList.add("userPrincipalName");
        }
        if (null == idProfile.getAdObjectGUID()) {
            missingList.add("adObjectGUID");
        }
        if (null == idProfile.getAdObjectSid()) {
            missingList.add("adObjectSid");
        }
        return missingList.toArray(new String[0]);
    }
}
