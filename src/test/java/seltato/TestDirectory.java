package seltato;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * An LDAP directory in memory, standing in for the directory server of an organisation: the users
 * Ada Lovelace and Alan Turing (Active Directory's user objects) below ou=users,dc=example,dc=org,
 * and its administrator cn=admin,dc=example,dc=org with the password "secret".
 */
final class TestDirectory {

    static final String ADMIN = "cn=admin,dc=example,dc=org";
    static final String PASSWORD = "secret";
    static final String USERS = "ou=users,dc=example,dc=org";

    private static InMemoryDirectoryServer server;

    private TestDirectory() {
    }

    /** The URL of the directory, started on first use. */
    static synchronized String url() throws Exception {
        // Synchronized, with the null check: one server per JVM, and later calls get the same URL.
        if (server == null) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
            // A null schema turns off schema checking, so entries with the object class user and
            // sAMAccountName are accepted.
            config.setSchema(null);
            config.addAdditionalBindCredentials(ADMIN, PASSWORD);
            // Port 0 lets the system pick a free port, which getListenPort reads once the server
            // listens.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            server = new InMemoryDirectoryServer(config);
            // The base entry comes before the organizational unit, and the unit before the users,
            // because each entry needs its parent.
            server.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
            server.add("dn: " + USERS, "objectClass: top", "objectClass: organizationalUnit", "ou: users");
            addUser("ada", "Ada", "Lovelace");
            addUser("alan", "Alan", "Turing");
            server.startListening();
        }
        return "ldap://localhost:" + server.getListenPort();
    }

    private static void addUser(String account, String givenName, String surname) throws Exception {
        server.add("dn: cn=" + givenName + " " + surname + "," + USERS, "objectClass: top", "objectClass: person",
                "objectClass: user", "cn: " + givenName + " " + surname, "sAMAccountName: " + account,
                "givenName: " + givenName, "sn: " + surname, "mail: " + account + "@example.org");
    }
}
