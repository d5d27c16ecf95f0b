package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

/**
 * A client connection to an LDAP server (LDAP v3 over TCP, or over TLS for ldaps). It speaks the
 * protocol with the program's own LDAP messages: a simple bind, searches answered with
 * SearchResultEntry messages and an unbind when closed. Above the plain search it offers the
 * queries of a directory of users, groups and organizational units as Active Directory keeps
 * them; the attribute and object class names can be configured (default name to used name).
 */
public class LdapClient {

    /** Search scopes of a SearchRequest. */
    private static final int SCOPE_BASE = 0;
    private static final int SCOPE_ONE = 1;
    private static final int SCOPE_SUBTREE = 2;

    /** derefAliases: always. */
    private static final int DEREF_ALWAYS = 3;

    /** Time limit of the directory queries in seconds. */
    private static final int QUERY_TIME_LIMIT = 60;

    /** Result codes of SearchResultDone that still deliver entries. */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_TIME_LIMIT = 3;
    private static final int RESULT_SIZE_LIMIT = 4;
    private static final int RESULT_NO_SUCH_OBJECT = 32;

    /** userAccountControl bit of a disabled account, tested with the bitwise AND rule. */
    private static final String RULE_BIT_AND = "1.2.840.113556.1.4.803";
    private static final String ACCOUNT_DISABLE = "2";

    /** Attributes a user is read with when no full profile is asked for. */
    private static final String[] USER_ATTRIBUTES = { "cn", "sAMAccountName", "userPrincipalName", "mail", "givenName", "sn",
        "displayName", "distinguishedName", "objectSid", "memberOf", "userAccountControl" };

    private static final String[] GROUP_ATTRIBUTES = { "cn", "distinguishedName", "description", "objectSid" };

    private final CrlUrl url;
    private final Map<String, String> attributeNames;
    private final Map<String, String> objectClasses;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Message IDs start at 1 because LDAP reserves 0 for unsolicited notifications.
     */
    private int messageId = 1;
    private boolean connected;
    private String boundAs;

    /** Names of groups by DN, filled while the client is in use and dropped by refresh. */
    private final Map<String, String> groupNames = new HashMap<String, String>();

    public LdapClient(CrlUrl url, boolean secure, TlsSessionCacheHolder settings) throws StatusException {
        this(url, secure, settings.getConnectTimeout(), settings.getReadTimeout(), null, null);
    }

    public LdapClient(CrlUrl url, boolean secure, AppContext context) throws StatusException {
        this(url, secure, context, null, null);
    }

    /**
     * @param secure whether the port 636 of an ldap URL is spoken to with TLS (an ldaps URL
     *            always is)
     * @param attributeNames configured attribute names by default name, or null
     * @param objectClasses configured object class names by default name, or null
     */
    public LdapClient(CrlUrl url, boolean secure, AppContext context, Map<String, String> attributeNames,
            Map<String, String> objectClasses) throws StatusException {
        // Without a context both timeouts are 0, which for a socket means no time limit.
        this(url, secure, null == context ? 0 : context.getConnectTimeout(),
                null == context ? 0 : context.getReadTimeout(), attributeNames, objectClasses);
    }

    private LdapClient(CrlUrl url, boolean secure, int connectTimeout, int readTimeout,
            Map<String, String> attributeNames, Map<String, String> objectClasses) throws StatusException {
        this.url = url;
        this.attributeNames = null == attributeNames ? new HashMap<String, String>() : attributeNames;
        this.objectClasses = null == objectClasses ? new HashMap<String, String>() : objectClasses;
        // An ldaps URL always uses TLS; a URL without a port gets 636 for ldaps and 389 otherwise.
        boolean tls = "ldaps".equalsIgnoreCase(url.getScheme());
        int port = url.getPort();
        if (port <= 0) {
            port = tls ? 636 : 389;
        }
        // With secure set, an ldap URL on port 636 is spoken to with TLS as well; other ports stay
        // plain.
        tls |= secure && port == 636;
        try {
            // The socket is created unconnected so that the connect timeout applies; with TLS the
            // handshake follows on the first read or write.
            Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            // Negative timeouts are clamped to 0, meaning no limit, since the socket would reject
            // them.
            s.connect(new InetSocketAddress(url.getHost(), port), Math.max(0, connectTimeout));
            s.setSoTimeout(Math.max(0, readTimeout));
            this.socket = s;
            this.in = new BufferedInputStream(s.getInputStream());
            this.out = s.getOutputStream();
        } catch (IOException e) {
            throw new StatusException("Cannot connect to the LDAP server " + url.getHost() + ":" + port + ": " + e.getMessage(), e);
        }
        connected = true;
        Logger.logVerbose("LDAP connection to " + url.getHost() + ":" + port + (tls ? " with TLS" : "") + " opened.");
    }

    /**
     * One increasing ID per request on this connection.
     */
    private synchronized int nextMessageId() {
        return messageId++;
    }

    /** The name of an attribute as configured for this directory. */
    private String attr(String defaultName) {
        String name = attributeNames.get(defaultName);
        // An empty configured name counts as none, so the default name is used.
        return StringUtils.isEmpty(name) ? defaultName : name;
    }

    /** The name of an object class as configured for this directory. */
    private String objectClass(String defaultName) {
        String name = objectClasses.get(defaultName);
        return StringUtils.isEmpty(name) ? defaultName : name;
    }

    public boolean isConnected() {
        // False once an I/O failure has marked the connection broken or the socket has been
        // closed.
        return connected && !socket.isClosed();
    }

    /** Drops what the client remembered about the directory, so later queries see its present state. */
    public void refresh() {
        // The cache has its own lock, so getGroupName reads it without taking the client's lock.
        synchronized (groupNames) {
            groupNames.clear();
        }
    }

    /** Simple bind; a wrong name or password throws. */
    public synchronized void bind(String name, String password) throws StatusException {
        if (!isConnected()) {
            throw new StatusException("The LDAP connection to " + url.getHost() + " is closed.");
        }
        try {
            BindRequest.bind(name, password, in, out, nextMessageId());
        } catch (StatusException e) {
            // Only I/O failures mark the connection broken; a rejected name or password leaves it
            // open for another bind.
            if (e.getCause() instanceof IOException) {
                connected = false;
            }
            throw e;
        }
        // Set only after a successful bind; it shows in toString.
        boundAs = name;
    }

    /** Unbinds and closes the connection; errors on the way are only logged. */
    public synchronized void close() {
        if (!connected) {
            return;
        }
        // Cleared first, so a second close returns at once even if the unbind or the socket close
        // fails.
        connected = false;
        try {
            // An unbind has no response, so nothing is read back.
            send(new UnbindRequest(nextMessageId()));
        } catch (LdapException | IOException e) {
            Logger.logVerbose("LDAP unbind failed: " + e.getMessage());
        }
        try {
            socket.close();
        } catch (IOException e) {
            Logger.logVerbose("Closing the LDAP connection failed: " + e.getMessage());
        }
    }

    /** Encodes the message and sends it in one piece. */
    private void send(LdapMessage message) throws LdapException, IOException {
        // The message is encoded into a buffer first, so one that fails during encoding never
        // reaches the server half written.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        message.writeTo(encoded);
        out.write(encoded.toByteArray());
        out.flush();
    }

    /** A search without filter: every entry is matched (objectClass present). */
    public List<SearchResultEntry> search(String baseDn, String[] attributes, int scope, int derefAliases, int timeLimit)
            throws StatusException {
        return search(baseDn, attributes, scope, derefAliases, timeLimit, null);
    }

    /**
     * Searches under the base DN; several filters are ANDed. Null attributes return all user
     * attributes. A base that does not exist gives an empty list.
     */
    public synchronized List<SearchResultEntry> search(String baseDn, String[] attributes, int scope, int derefAliases,
            int timeLimit, List<? extends LdapFilter> filters) throws StatusException {
        if (!isConnected()) {
            throw new StatusException("The LDAP connection to " + url.getHost() + " is closed.");
        }
        LdapFilter filter;
        if (null == filters || filters.isEmpty()) {
            // Without filters the search is (objectClass=*), which every entry matches.
            filter = new PresentFilter("objectClass");
        } else {
            filter = LdapFilter.combineFilters(new ArrayList<LdapFilter>(filters));
        }
        int id = nextMessageId();
        SearchRequest request = new SearchRequest(id);
        // A null base is the empty DN, the root DSE.
        request.setBaseDn(null == baseDn ? "" : baseDn);
        request.setScope(scope);
        request.setDerefAliases(derefAliases);
        // 0 sets no client limit; a server limit still ends the search with sizeLimitExceeded,
        // which is handled below.
        request.setSizeLimit(0);
        request.setTimeLimit(timeLimit);
        request.setTypesOnly(false);
        request.setFilter(filter);
        // An empty attribute list asks the server for all user attributes.
        request.setAttributes(null == attributes ? new ArrayList<String>() : Arrays.asList(attributes));
        List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();
        try {
            send(request);
            while (true) {
                LdapMessage message = LdapMessage.readMessage(in);
                if (message instanceof SearchResultEntry) {
                    entries.add((SearchResultEntry) message);
                } else if (message instanceof LdapSearchResultReference) {
                    // Continuation references to other servers are logged and skipped, so their
                    // entries are missing from the result.
                    Logger.logFine("LDAP search reference not followed: " + message);
                } else if (message instanceof SearchResultDone) {
                    SearchResultDone done = (SearchResultDone) message;
                    int code = done.getResultCode();
                    // A search cut short by a limit still returns the entries received so far.
                    if (code == RESULT_SIZE_LIMIT || code == RESULT_TIME_LIMIT) {
                        Logger.logWarning("LDAP search in " + baseDn + " ended early (" + code + "): " + entries.size() + " entries.");
                    } else if (code == RESULT_NO_SUCH_OBJECT) {
                        Logger.logVerbose("LDAP search base " + baseDn + " does not exist.");
                    } else if (code != RESULT_SUCCESS) {
                        throw new StatusException(code, "LDAP search in " + baseDn + " failed: " + done);
                    }
                    return entries;
                } else {
                    throw new StatusException("Unexpected LDAP message in a search: " + message);
                }
            }
        } catch (LdapException | IOException e) {
            // After an I/O or decoding failure the position in the stream is unknown, so the
            // connection is marked broken and later calls throw at once.
            connected = false;
            throw new StatusException("LDAP search in " + baseDn + " at " + url.getHost() + " failed: " + e.getMessage(), e);
        }
    }

    private List<SearchResultEntry> search(String baseDn, String[] attributes, int scope, LdapFilter... filters)
            throws StatusException {
        // The directory queries: filters ANDed, aliases always dereferenced, a 60-second time
        // limit.
        return search(baseDn, attributes, scope, DEREF_ALWAYS, QUERY_TIME_LIMIT, Arrays.asList(filters));
    }

    private static LdapFilter eq(String name, String value) throws StatusException {
        try {
            return new EqualityFilter(name, value);
        } catch (ParseException e) {
            throw new StatusException("Invalid LDAP filter value for " + name + ": " + e.getMessage(), e);
        }
    }

    private static LdapFilter or(LdapFilter... filters) {
        OrFilter or = new OrFilter();
        for (LdapFilter f : filters) {
            or.addFilter(f);
        }
        return or;
    }

    private LdapFilter disabledAccount() {
        // Matches entries whose userAccountControl has bit 2, the disabled flag, set.
        return new MatchingRuleFilter(RULE_BIT_AND, "userAccountControl", ACCOUNT_DISABLE);
    }

    /** Users (person objects of the user class) that are enabled, or also the disabled ones. */
    private List<LdapFilter> userFilters(boolean includeDisabled) throws StatusException {
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        // An entry must carry both object classes, each under its configured name.
        filters.add(eq("objectClass", objectClass("user")));
        filters.add(eq("objectClass", objectClass("person")));
        if (!includeDisabled) {
            filters.add(new NotFilter(disabledAccount()));
        }
        return filters;
    }

    /** Entries as maps of attribute name to values. */
    private static List<Map<String, List<byte[]>>> toMaps(List<SearchResultEntry> entries) {
        List<Map<String, List<byte[]>>> result = new ArrayList<Map<String, List<byte[]>>>();
        for (SearchResultEntry entry : entries) {
            Map<String, List<byte[]>> map = new LinkedHashMap<String, List<byte[]>>();
            for (String name : entry.getAttributeNames()) {
                map.put(name, entry.getValues(name));
            }
            // Every map has distinguishedName: when the server did not return it, the entry's DN
            // is put in as UTF-8 bytes.
            if (!map.containsKey("distinguishedName")) {
                List<byte[]> dn = new ArrayList<byte[]>();
                dn.add(entry.getDn().getBytes(StandardCharsets.UTF_8));
                map.put("distinguishedName", dn);
            }
            result.add(map);
        }
        return result;
    }

    private static String first(SearchResultEntry entry, String name) {
        List<byte[]> values = entry.getValues(name);
        // The first value as UTF-8; a missing or empty attribute gives null.
        return null == values || values.isEmpty() ? null : new String(values.get(0), StandardCharsets.UTF_8);
    }

    /** The naming context the root DSE names as default. */
    public String queryDefaultNamingContext() throws StatusException {
        // The root DSE is read with an empty base, base scope and no alias dereferencing.
        List<SearchResultEntry> root = search("", new String[] { "defaultNamingContext" }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
        String context = root.isEmpty() ? null : first(root.get(0), "defaultNamingContext");
        if (null == context) {
            throw new StatusException("The LDAP server " + url.getHost() + " names no default naming context.");
        }
        return context;
    }

    /**
     * The attribute names a user can have. With defaultOnly, the attributes this program reads
     * (under their configured names); otherwise every attribute type of the server's schema.
     */
    public List<String> querySchemaAttributes(String baseDn, boolean defaultOnly) throws StatusException {
        List<String> names = new ArrayList<String>();
        if (defaultOnly) {
            for (String a : USER_ATTRIBUTES) {
                // Only the configured names, without asking the server.
                names.add(attr(a));
            }
            return names;
        }
        // The base DN is used only in the error message; the schema entry read is the one the root
        // DSE names.
        List<SearchResultEntry> root = search("", new String[] { "subschemaSubentry" }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
        String schemaDn = root.isEmpty() ? null : first(root.get(0), "subschemaSubentry");
        if (null == schemaDn) {
            throw new StatusException("The LDAP server " + url.getHost() + " below " + baseDn + " names no schema.");
        }
        List<SearchResultEntry> schema = search(schemaDn, new String[] { "attributeTypes" }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
        if (!schema.isEmpty()) {
            List<byte[]> types = schema.get(0).getValues("attributeTypes");
            if (null != types) {
                for (byte[] type : types) {
                    String definition = new String(type, StandardCharsets.UTF_8);
                    int at = definition.indexOf("NAME '");
                    if (at >= 0) {
                        int end = definition.indexOf('\'', at + 6);
                        if (end > at) {
                            names.add(definition.substring(at + 6, end));
                        }
                    }
                }
            }
        }
        return names;
    }

    /** The DN of the object with this SID (in the S-1-5-... form) below the naming context. */
    public String queryDnByObjectSid(String namingContext, String objectSid) throws StatusException {
        List<SearchResultEntry> entries = search(namingContext, new String[] { "distinguishedName" }, SCOPE_SUBTREE,
                eq("objectSid", objectSid));
        if (entries.isEmpty()) {
            // No match throws with result code 32, noSuchObject; with several matches the first
            // one wins.
            throw new StatusException(RESULT_NO_SUCH_OBJECT, "No object with SID " + objectSid + " below " + namingContext);
        }
        return entries.get(0).getDn();
    }

    public String queryObjectSidByDn(String dn) throws StatusException {
        List<SearchResultEntry> entries = search(dn, new String[] { "objectSid" }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
        List<byte[]> sid = entries.isEmpty() ? null : entries.get(0).getValues("objectSid");
        if (null == sid || sid.isEmpty()) {
            throw new StatusException(RESULT_NO_SUCH_OBJECT, "No objectSid for " + dn);
        }
        // The first value, turned from binary into its S-1-... text.
        return decodeSid(sid.get(0));
    }

    private String[] groupAttributes(boolean withMembers) {
        if (!withMembers) {
            return GROUP_ATTRIBUTES;
        }
        // The member attribute is added under its configured name only when members are asked for;
        // the other group attributes keep their default names.
        String[] attributes = Arrays.copyOf(GROUP_ATTRIBUTES, GROUP_ATTRIBUTES.length + 1);
        attributes[GROUP_ATTRIBUTES.length] = attr("member");
        return attributes;
    }

    public List<Map<String, List<byte[]>>> queryAllGroups(String baseDn, boolean withMembers) throws StatusException {
        return toMaps(search(baseDn, groupAttributes(withMembers), SCOPE_SUBTREE, eq("objectClass", objectClass("group"))));
    }

    public List<Map<String, List<byte[]>>> queryGroupsByPrefix(String baseDn, boolean withMembers, String prefix)
            throws StatusException {
        return toMaps(search(baseDn, groupAttributes(withMembers), SCOPE_SUBTREE, eq("objectClass", objectClass("group")),
                new SubstringFilter(groupNameAttribute(), prefix)));
    }

    public List<Map<String, List<byte[]>>> queryGroupsByName(String baseDn, boolean withMembers, String groupName)
            throws StatusException {
        return toMaps(search(baseDn, groupAttributes(withMembers), SCOPE_SUBTREE, eq("objectClass", objectClass("group")),
                eq(groupNameAttribute(), groupName)));
    }

    private String groupNameAttribute() {
        String name = attr("userGroupCN");
        // When userGroupCN is not configured, attr returns that name itself, and cn is used
        // instead.
        return "userGroupCN".equals(name) ? "cn" : name;
    }

    /** Organizational units below the base; a unit name restricts them to that name. */
    public List<Map<String, List<byte[]>>> queryOrganizationalUnits(String baseDn, String unitName) throws StatusException {
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        filters.add(eq("objectClass", objectClass("organizationalUnit")));
        if (!StringUtils.isEmpty(unitName)) {
            filters.add(eq(attr("ou"), unitName));
        }
        return toMaps(search(baseDn, new String[] { attr("ou"), "distinguishedName", "description" }, SCOPE_SUBTREE,
                DEREF_ALWAYS, QUERY_TIME_LIMIT, filters));
    }

    public List<Map<String, List<byte[]>>> queryAllUsers(String userBaseDn) throws StatusException {
        // Disabled accounts are included.
        return toMaps(search(userBaseDn, userAttributes(), SCOPE_SUBTREE, DEREF_ALWAYS, QUERY_TIME_LIMIT, userFilters(true)));
    }

    private String[] userAttributes() {
        String[] attributes = new String[USER_ATTRIBUTES.length];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = attr(USER_ATTRIBUTES[i]);
        }
        return attributes;
    }

    /**
     * Users of an organizational unit (found by name below the group base) or members of a group
     * (by name); with neither, all users below the user base.
     */
    public List<Map<String, List<byte[]>>> queryUsers(String userBaseDn, String baseDn, String unitName, String groupName)
            throws StatusException {
        String searchBase = userBaseDn;
        List<LdapFilter> filters = userFilters(true);
        if (!StringUtils.isEmpty(unitName)) {
            // The unit is looked up below baseDn, not below the user base, and the first unit of
            // that name is searched. If no unit is found, the result is an empty list rather than
            // all users.
            List<SearchResultEntry> units = search(baseDn, new String[] { "distinguishedName" }, SCOPE_SUBTREE,
                    eq("objectClass", objectClass("organizationalUnit")), eq(attr("ou"), unitName));
            if (units.isEmpty()) {
                return new ArrayList<Map<String, List<byte[]>>>();
            }
            searchBase = units.get(0).getDn();
        }
        if (!StringUtils.isEmpty(groupName)) {
            String groupDn = findGroupDn(baseDn, groupName);
            if (null == groupDn) {
                // An unknown group gives an empty list. With both a unit and a group, users must
                // be in the unit and have the group DN in memberOf.
                return new ArrayList<Map<String, List<byte[]>>>();
            }
            filters.add(eq(attr("memberOf"), groupDn));
        }
        return toMaps(search(searchBase, userAttributes(), SCOPE_SUBTREE, DEREF_ALWAYS, QUERY_TIME_LIMIT, filters));
    }

    private String findGroupDn(String baseDn, String groupName) throws StatusException {
        List<SearchResultEntry> groups = search(baseDn, new String[] { "distinguishedName" }, SCOPE_SUBTREE,
                eq("objectClass", objectClass("group")), eq(groupNameAttribute(), groupName));
        return groups.isEmpty() ? null : groups.get(0).getDn();
    }

    /**
     * Number of users below the base: enabled ones, or with disabled the disabled ones; without
     * nestedOrg only those directly in the base.
     */
    public long countUsers(String baseDn, boolean nestedOrg, boolean disabled) throws StatusException, ParseException {
        // userFilters(true) adds no state filter, so the next line picks exactly one of disabled
        // and enabled.
        List<LdapFilter> filters = userFilters(true);
        filters.add(disabled ? disabledAccount() : new NotFilter(disabledAccount()));
        // 1.1 asks for no attributes, since only entries are counted; a server size limit makes
        // the count too low, with a warning in the log.
        return search(baseDn, new String[] { "1.1" }, nestedOrg ? SCOPE_SUBTREE : SCOPE_ONE, DEREF_ALWAYS,
                QUERY_TIME_LIMIT, filters).size();
    }

    public List<String> listAllGroupNames(String baseDn) throws StatusException, ParseException {
        List<String> names = new ArrayList<String>();
        String nameAttribute = groupNameAttribute();
        for (SearchResultEntry e : search(baseDn, new String[] { nameAttribute }, SCOPE_SUBTREE,
                eq("objectClass", objectClass("group")))) {
            String name = first(e, nameAttribute);
            // A group without the name attribute is named by the value of its first RDN.
            names.add(null == name ? rdnValue(e.getDn()) : name);
        }
        return names;
    }

    /** Names of the groups that have users with the given account state (disabled or enabled) as members. */
    public List<String> listGroupNames(String baseDn, boolean disabledAccounts) throws StatusException, ParseException {
        List<LdapFilter> filters = userFilters(true);
        filters.add(disabledAccounts ? disabledAccount() : new NotFilter(disabledAccount()));
        // Duplicates are dropped, in the order first seen.
        Set<String> names = new LinkedHashSet<String>();
        for (SearchResultEntry user : search(baseDn, new String[] { attr("memberOf") }, SCOPE_SUBTREE, DEREF_ALWAYS,
                QUERY_TIME_LIMIT, filters)) {
            List<byte[]> groups = user.getValues(attr("memberOf"));
            if (null != groups) {
                for (byte[] g : groups) {
                    // Each group DN not yet cached costs one base search.
                    names.add(getGroupName(new String(g, StandardCharsets.UTF_8)));
                }
            }
        }
        return new ArrayList<String>(names);
    }

    public List<Map<String, List<byte[]>>> searchUsers(String userBaseDn, String pattern, boolean includeDisabled)
            throws StatusException, ParseException {
        return searchUsersWithProfiles(userBaseDn, pattern, includeDisabled, false);
    }

    /**
     * Users whose account name, mail, first or last name starts with the pattern. With profiles
     * all their attributes are returned, else the attributes this program reads.
     */
    public List<Map<String, List<byte[]>>> searchUsersWithProfiles(String userBaseDn, String pattern,
            boolean includeDisabled, boolean withProfiles) throws StatusException, ParseException {
        List<LdapFilter> filters = userFilters(includeDisabled);
        // An empty pattern adds no name filter, so all matching users are returned.
        if (!StringUtils.isEmpty(pattern)) {
            // displayName is used under its default name, not mapped through attr.
            filters.add(or(new SubstringFilter(attr("sAMAccountName"), pattern), new SubstringFilter(attr("mail"), pattern),
                    new SubstringFilter(attr("givenName"), pattern), new SubstringFilter(attr("sn"), pattern),
                    new SubstringFilter("displayName", pattern)));
        }
        // With profiles, null asks for all user attributes.
        return toMaps(search(userBaseDn, withProfiles ? null : userAttributes(), SCOPE_SUBTREE, DEREF_ALWAYS,
                QUERY_TIME_LIMIT, filters));
    }

    /**
     * Users with the attribute value; the base DN is searched when the user base gives none.
     * searchForDisabled finds the disabled accounts instead of the enabled ones.
     */
    public List<Map<String, List<byte[]>>> searchUsersByAttribute(String userBaseDn, String baseDn, String attributeName,
            String attributeValue, boolean searchForDisabled, boolean withProfiles) throws StatusException, ParseException {
        List<LdapFilter> filters = userFilters(true);
        filters.add(searchForDisabled ? disabledAccount() : new NotFilter(disabledAccount()));
        // The attribute name is used as given, not mapped through attr.
        filters.add(new EqualityFilter(attributeName, attributeValue));
        String[] attributes = withProfiles ? null : userAttributes();
        List<SearchResultEntry> entries = search(userBaseDn, attributes, SCOPE_SUBTREE, DEREF_ALWAYS, QUERY_TIME_LIMIT, filters);
        // The base DN is searched only when the user base found nothing and the two DNs differ,
        // ignoring case.
        if (entries.isEmpty() && null != baseDn && !baseDn.equalsIgnoreCase(userBaseDn)) {
            entries = search(baseDn, attributes, SCOPE_SUBTREE, DEREF_ALWAYS, QUERY_TIME_LIMIT, filters);
        }
        return toMaps(entries);
    }

    /**
     * The text of an attribute value: SIDs as S-1-..., GUIDs in their registry form, everything
     * else as UTF-8.
     */
    public String decodeAttributeValue(String attributeName, byte[] value, String dn) {
        // Attribute names compare without case; Locale.ROOT keeps the lower-casing independent of
        // the default locale.
        String name = attributeName.toLowerCase(Locale.ROOT);
        if (name.equals("objectsid") || name.equals("sidhistory")) {
            try {
                return decodeSid(value);
            } catch (StatusException e) {
                // An invalid SID falls through and is returned as UTF-8 text.
                Logger.logWarning("Invalid " + attributeName + (null == dn ? "" : " of " + dn) + ": " + e.getMessage());
            }
        }
        // The first three groups are little-endian: bytes 0-3, 4-5 and 6-7 are each reversed, and
        // bytes 8-15 follow in order. Bytes 01 02 03 04 05 06 07 08 ... begin 04030201-0605-0807-.
        // Values of any other length fall through to UTF-8.
        if (name.equals("objectguid") && value.length == 16) {
            return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%s-%s", value[3], value[2], value[1], value[0],
                    value[5], value[4], value[7], value[6], HexUtil.toHex(value, 8, 2), HexUtil.toHex(value, 10, 6)).toLowerCase();
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    /** A binary security identifier in its text form S-revision-authority-subauthorities. */
    private static String decodeSid(byte[] sid) throws StatusException {
        // Layout: byte 0 is the revision, byte 1 the number of subauthorities, bytes 2-7 the
        // authority, then 4 bytes per subauthority. S-1-5-32-544 is 16 bytes: 01 02 00 00 00 00 00
        // 05 20 00 00 00 20 02 00 00.
        if (sid.length < 8 || sid.length < 8 + 4 * (sid[1] & 0xff)) {
            throw new StatusException("Invalid SID of " + sid.length + " bytes");
        }
        long authority = 0;
        // The authority is 48 bits, most significant byte first, and fits in a long.
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (sid[i] & 0xff);
        }
        StringBuilder sb = new StringBuilder("S-").append(sid[0] & 0xff).append('-').append(authority);
        for (int k = 0; k < (sid[1] & 0xff); k++) {
            int at = 8 + 4 * k;
            // Subauthorities are little-endian and masked with 0xffL, so values of 2^31 and more
            // stay positive.
            long sub = (sid[at] & 0xffL) | (sid[at + 1] & 0xffL) << 8 | (sid[at + 2] & 0xffL) << 16 | (sid[at + 3] & 0xffL) << 24;
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    /** The value of the first RDN of a DN, e.g. "Sales" of "CN=Sales,OU=Groups,DC=example". */
    private static String rdnValue(String dn) {
        // A DN without = gives -1 here, the loop is skipped, and the whole DN is returned.
        int eq = dn.indexOf('=');
        int end = eq;
        while (end >= 0 && end < dn.length()) {
            end = dn.indexOf(',', end + 1);
            // A comma after a backslash is part of the value, so the search goes on past it.
            if (end < 0 || dn.charAt(end - 1) != '\\') {
                break;
            }
        }
        String value = dn.substring(eq + 1, end < 0 ? dn.length() : end);
        // Only escaped commas are unescaped: CN=Smith\, John,OU=Users gives Smith, John.
        return value.replace("\\,", ",");
    }

    /** The name of a group given by its DN. */
    public String getGroupName(String groupDn) throws StatusException {
        synchronized (groupNames) {
            String cached = groupNames.get(groupDn);
            if (null != cached) {
                return cached;
            }
        }
        // The search runs outside the cache lock; two threads may look up the same DN, and the
        // later put stores the same name.
        String nameAttribute = groupNameAttribute();
        List<SearchResultEntry> entries = search(groupDn, new String[] { nameAttribute }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
        String name = entries.isEmpty() ? null : first(entries.get(0), nameAttribute);
        if (null == name) {
            name = rdnValue(groupDn);
        }
        synchronized (groupNames) {
            // A name taken from the RDN is cached too and stays until refresh.
            groupNames.put(groupDn, name);
        }
        return name;
    }

    /** All values of the member attribute of an entry, fetched in ranges where the server splits them. */
    private List<String> readMembers(String dn) throws StatusException {
        String member = attr("member");
        List<String> members = new ArrayList<String>();
        int from = 0;
        String attribute = member;
        while (true) {
            List<SearchResultEntry> entries = search(dn, new String[] { attribute }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
            if (entries.isEmpty()) {
                return members;
            }
            SearchResultEntry entry = entries.get(0);
            // Where the server splits the values, it names them member;range=0-1499 and so on; the
            // last piece ends in *.
            String range = entry.getRange(member);
            List<byte[]> values = entry.getValues(null == range ? member : member + ";range=" + range);
            if (null != values) {
                for (byte[] v : values) {
                    members.add(new String(v, StandardCharsets.UTF_8));
                }
            }
            // No range means all values came at once.
            if (null == range || range.endsWith("*")) {
                return members;
            }
            int dash = range.indexOf('-');
            // After 0-1499 the next request asks for member;range=1500-*.
            int to = Integer.parseInt(range.substring(dash + 1));
            // A range that does not move forward ends the loop rather than being asked for again.
            if (to < from) {
                return members;
            }
            from = to + 1;
            attribute = member + ";range=" + from + "-*";
        }
    }

    /**
     * A member as readMember found it: group when its entry has the configured group class,
     * accountName the sAMAccountName or else the first RDN value.
     */
    private static final class Member {
        final String dn;
        final boolean group;
        final String accountName;

        Member(String dn, boolean group, String accountName) {
            this.dn = dn;
            this.group = group;
            this.accountName = accountName;
        }
    }

    /**
     * Reads a member entry. A foreign security principal (a member from another domain) is
     * looked up by its SID in the parent directory when one is given.
     */
    private Member readMember(String dn, LdapConnectorScope parentDirectory) throws StatusException {
        // Members from other domains are entries under CN=ForeignSecurityPrincipals named by their
        // SID; the test ignores case.
        if (null != parentDirectory && dn.toUpperCase(Locale.ROOT).contains("CN=FOREIGNSECURITYPRINCIPALS")) {
            String sid = rdnValue(dn);
            try {
                String foreignDn = parentDirectory.getLdapConnector().queryDnByObjectSid(sid);
                // A resolved foreign member is always counted as a user, named by the first RDN of
                // its DN in the parent directory.
                return new Member(foreignDn, false, rdnValue(foreignDn));
            } catch (StatusException e) {
                Logger.logVerbose("Foreign member " + sid + " not resolved: " + e.getMessage());
                // An unresolved one keeps its local DN, with the SID as account name.
                return new Member(dn, false, sid);
            }
        }
        List<SearchResultEntry> entries = search(dn, new String[] { "objectClass", attr("sAMAccountName") }, SCOPE_BASE, 0,
                QUERY_TIME_LIMIT);
        if (entries.isEmpty()) {
            // An entry that cannot be read counts as a user named by its first RDN.
            return new Member(dn, false, rdnValue(dn));
        }
        boolean group = false;
        List<byte[]> classes = entries.get(0).getValues("objectClass");
        if (null != classes) {
            String groupClass = objectClass("group");
            for (byte[] c : classes) {
                // A member is a group if any objectClass value equals the configured group class,
                // ignoring case.
                group |= groupClass.equalsIgnoreCase(new String(c, StandardCharsets.UTF_8));
            }
        }
        String account = first(entries.get(0), attr("sAMAccountName"));
        return new Member(dn, group, null == account ? rdnValue(dn) : account);
    }

    /**
     * The members of a group (found by name below the base).
     *
     * @param includeGroup whether the group's own DN is part of the result (not with usersOnly)
     * @param accountNamesOnly whether users are given by account name instead of DN
     * @param depth how many levels of nested groups are followed (0: direct members only)
     * @param usersOnly whether only users are returned, or the member groups too (as DNs)
     */
    public Collection<String> queryGroupMembers(String baseDn, String groupName, boolean includeGroup,
            boolean accountNamesOnly, int depth, boolean usersOnly, LdapConnectorScope parentDirectory)
            throws StatusException {
        Set<String> result = new LinkedHashSet<String>();
        String groupDn = findGroupDn(baseDn, groupName);
        if (null == groupDn) {
            return result;
        }
        if (includeGroup && !usersOnly) {
            result.add(groupDn);
        }
        // One visited set serves the whole walk, so each group is expanded once however often it
        // is reached.
        collectMembers(groupDn, accountNamesOnly, depth, usersOnly, parentDirectory, result, new LinkedHashSet<String>());
        return result;
    }

    private void collectMembers(String groupDn, boolean accountNamesOnly, int depth, boolean usersOnly,
            LdapConnectorScope parentDirectory, Set<String> result, Set<String> visited) throws StatusException {
        // DNs compare without case, so case variants of one DN count as one group.
        if (!visited.add(groupDn.toLowerCase(Locale.ROOT))) {
            return; // a group nested in itself
        }
        for (String memberDn : readMembers(groupDn)) {
            Member member = readMember(memberDn, parentDirectory);
            if (member.group) {
                if (!usersOnly) {
                    result.add(member.dn);
                }
                // Depth 0 still lists member groups (without usersOnly) but does not expand them;
                // each level down uses up one.
                if (depth > 0) {
                    collectMembers(member.dn, accountNamesOnly, depth - 1, usersOnly, parentDirectory, result, visited);
                }
            } else {
                // The result is a set, so a user in several groups appears once.
                result.add(accountNamesOnly ? member.accountName : member.dn);
            }
        }
    }

    /**
     * The groups a user (by account name) is member of, following nested groups up to the depth.
     * With names the group names are returned, else their DNs.
     */
    public List<String> queryGroupsOfUser(String userBaseDn, String baseDn, String userName, boolean names, int depth,
            LdapConnectorScope parentDirectory) throws StatusException {
        // Disabled accounts are included; the first user with the account name is used.
        List<SearchResultEntry> users = search(userBaseDn, new String[] { attr("memberOf") }, SCOPE_SUBTREE, DEREF_ALWAYS,
                QUERY_TIME_LIMIT, Arrays.asList(eq("objectClass", objectClass("user")), eq(attr("sAMAccountName"), userName)));
        Set<String> groupDns = new LinkedHashSet<String>();
        if (!users.isEmpty()) {
            List<String> direct = new ArrayList<String>();
            List<byte[]> memberOf = users.get(0).getValues(attr("memberOf"));
            if (null != memberOf) {
                for (byte[] g : memberOf) {
                    direct.add(new String(g, StandardCharsets.UTF_8));
                }
            }
            // Direct groups are added at the given depth; depth 0 gives only them.
            collectParentGroups(direct, depth, groupDns);
        } else if (null != parentDirectory) {
            Logger.logVerbose("User " + userName + " not found below " + userBaseDn + " in " + parentDirectory.getServiceName());
        }
        List<String> result = new ArrayList<String>();
        for (String dn : groupDns) {
            // A plain text suffix test, ignoring case; a null base keeps all groups.
            if (null == baseDn || dn.toLowerCase(Locale.ROOT).endsWith(baseDn.toLowerCase(Locale.ROOT))) {
                result.add(names ? getGroupName(dn) : dn);
            }
        }
        return result;
    }

    private void collectParentGroups(List<String> groups, int depth, Set<String> result) throws StatusException {
        for (String dn : groups) {
            // add is false for a DN already seen, so each group is expanded once and cycles end.
            if (result.add(dn) && depth > 0) {
                List<SearchResultEntry> entries = search(dn, new String[] { attr("memberOf") }, SCOPE_BASE, 0, QUERY_TIME_LIMIT);
                List<String> parents = new ArrayList<String>();
                if (!entries.isEmpty() && null != entries.get(0).getValues(attr("memberOf"))) {
                    for (byte[] g : entries.get(0).getValues(attr("memberOf"))) {
                        parents.add(new String(g, StandardCharsets.UTF_8));
                    }
                }
                collectParentGroups(parents, depth - 1, result);
            }
        }
    }

    /**
     * The account names of the users in an organizational unit or group of this name below the
     * scope DN; nested groups and units are followed up to the depth.
     */
    public Collection<String> queryMembers(String scopeDn, String ouOrCnOfGroup, LdapConnectorScope parentDirectory,
            int maxDepth) throws StatusException {
        Set<String> result = new LinkedHashSet<String>();
        // The name is tried as an organizational unit first; only when no such unit exists is it
        // taken as a group name.
        List<SearchResultEntry> units = search(scopeDn, new String[] { "distinguishedName" }, SCOPE_SUBTREE,
                eq("objectClass", objectClass("organizationalUnit")), eq(attr("ou"), ouOrCnOfGroup));
        if (!units.isEmpty()) {
            String unitDn = units.get(0).getDn();
            List<SearchResultEntry> users = search(unitDn, new String[] { attr("sAMAccountName") },
                    maxDepth > 0 ? SCOPE_SUBTREE : SCOPE_ONE, DEREF_ALWAYS, QUERY_TIME_LIMIT, userFilters(true));
            for (SearchResultEntry user : users) {
                String account = first(user, attr("sAMAccountName"));
                result.add(null == account ? rdnValue(user.getDn()) : account);
            }
            return result;
        }
        String groupDn = findGroupDn(scopeDn, ouOrCnOfGroup);
        if (null != groupDn) {
            // Group members as account names, users only, nested up to maxDepth.
            collectMembers(groupDn, true, maxDepth, true, parentDirectory, result, new LinkedHashSet<String>());
        }
        return result;
    }

    @Override
    public String toString() {
        return "LDAP " + url.getHost() + (null == boundAs ? "" : " as " + boundAs);
    }
}
