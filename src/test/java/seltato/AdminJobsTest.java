/*
 * Runs the basic admin jobs over HTTP. Each test starts as the first super administrator under the
 * licence built from OPTIONS and PROCESSES, then creates organisations, users, groups, contact
 * directories or configuration exports through REST and reads them back as JSON or HTML. Refusals
 * are checked by status code, 400 for empty or bad names. The with helper copies a form map and
 * adds one field, so a shared selection can become an export or an import request.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The admin jobs, each run over HTTP by the logged-in first super administrator. */
class AdminJobsTest {

    /** The licence options and the licensed processes of the admin jobs. */
    private static final String[] OPTIONS = {"multipleOrgs"};
    /**
     * In admin() each entry gets the prefix process.welroren.secsignid.rest.v1. in front of it.
     */
    private static final String[] PROCESSES = {"Organization.createOrganization", "Organization.getOrganizationList",
            "UserGroup.createUserGroup", "UserGroup.getGroupList", "UserGroup.getUserGroupDetails", "GenericUserGroup.getGenericUserGroupList",
            "LDAPEntity.searchExtLdapDirectory", "ExtUserGroup.createExtUserGroup", "ExtUserGroup.getExtUserGroupList", "GenericUserGroup.createGenericUserGroup", "ConfigExchange.exchangeConfigurations", "SecSignId.createSecSignId", "User.getUserList"};

    /** The first super administrator, behind the licence of the admin jobs. */
    private static TestServer.Session admin() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // Options come first, then the prefixed processes, all in one array. For example
        // "User.getUserList" becomes "process.welroren.secsignid.rest.v1.User.getUserList".
        TestServer.licence(Stream.concat(Arrays.stream(OPTIONS), Arrays.stream(PROCESSES).map(p -> "process.welroren.secsignid.rest.v1." + p))
                .toArray(String[]::new));
        return admin;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    private static String field(HttpResponse<String> response, String name) {
        // Takes the first string value of the named key, allowing spaces around the colon. A key
        // whose value is not a quoted string does not match and fails the test.
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(response.body());
        assertTrue(value.find(), response.body());
        return value.group(1);
    }

    @Test
    void organisationsAreCreatedAndListedAndAShortNameOfDigitsOrNoneIsRefused() throws Exception {
        TestServer.Session admin = admin();
        // Two top-level organisations, each with its own admin user and e-mail address.
        for (String name : new String[] {"acme", "globex"}) {
            ok(admin.post("rest/v1/Organization", Map.of("shortname", name, "name", name + " Inc.", "baseurl", "https://" + name + ".example.org",
                    "secsignid", name + "-admin", "email", "admin@" + name + ".example.org", "firstname", "Ann", "lastname", name)));
        }
        // a tenant of the first organisation, which gets that organisation's inherited settings
        ok(admin.post("rest/v1/Organization/Tenant", Map.of("shortname", "subco", "name", "Sub Co", "baseurl", "https://subco.example.org",
                "secsignid", "subco-admin", "email", "admin@subco.example.org", "firstname", "Sue", "lastname", "Sub", "parentorgid", "1")));
        String list = ok(admin.get("rest/v1/Organization")).body();
        assertTrue(list.contains("\"shortname\":\"acme\"") && list.contains("\"shortname\":\"globex\""), list);
        // The tenant's object has parentorgid 1 before its short name.
        assertTrue(list.matches("(?s).*\"parentorgid\":1,[^}]*\"shortname\":\"subco\".*"), list);

        // "123" is all digits and "" is empty, and both must give 400.
        for (String shortName : new String[] {"123", ""}) {
            HttpResponse<String> refused = admin.post("rest/v1/Organization", Map.of("shortname", shortName, "baseurl", "https://x.example.org",
                    "secsignid", "x-admin", "email", "x@example.org", "firstname", "X", "lastname", "Y"));
            assertEquals(400, refused.statusCode(), refused.body());
        }
    }

    @Test
    void usersAreCreatedAndListed() throws Exception {
        TestServer.Session admin = admin();
        // Counted first, since the list already holds users, at least the admin.
        long before = countUsers(admin);
        for (String name : new String[] {"bob", "carol"}) {
            ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", name)));
        }
        assertEquals(before + 2, countUsers(admin));
    }

    /** The users of the organisation in the user list, each with its status. */
    private static long countUsers(TestServer.Session admin) throws Exception {
        // Counts the statustext keys, one for each user entry in the list.
        return Pattern.compile("\"statustext\"").matcher(ok(admin.get("rest/v1/User")).body()).results().count();
    }

    @Test
    void userGroupsAreCreatedListedAndShowTheirMembers() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/UserGroup", Map.of("usergroupname", "Auditors")));
        ok(admin.post("rest/v1/UserGroup", Map.of("usergroupname", "Signers")));
        String groups = ok(admin.get("rest/v1/UserGroup")).body();
        assertTrue(groups.contains("Auditors") && groups.contains("Signers"), groups);
        // the details of the administrators' group name its member with the type of his user id
        Matcher sysAdmin = Pattern.compile("\"name\":\"SysAdmin\",[^{}]*\"id\":(\\d+)").matcher(groups);
        assertTrue(sysAdmin.find(), groups);
        String details = ok(admin.get("rest/v1/UserGroup/" + sysAdmin.group(1))).body();
        // The member is listed with the type name of his user id.
        assertTrue(details.contains("\"typename\":\"SecSign ID\""), details);
        // each has its generic user group, named after it
        String generic = ok(admin.get("rest/v1/GenericUserGroup")).body();
        assertTrue(generic.contains("\"genusergroupname\":\"Auditors\"") && generic.contains("\"genusergroupname\":\"Signers\""), generic);
    }

    @Test
    void anExternalUserGroupIsCreatedWithItsGenericUserGroupAndAnEmptyNameIsRefused() throws Exception {
        TestServer.Session admin = admin();
        // Creating the external group must also make a generic group of type External UserGroup
        // with the same name.
        ok(admin.post("rest/v1/ExtUserGroup", Map.of("extusergroupname", "Staff", "extusergrouptypeid", "1", "extusergroupprovid", "1")));
        String generic = ok(admin.get("rest/v1/GenericUserGroup")).body();
        assertTrue(generic.contains("\"genusergrouptypename\":\"External UserGroup\"") && generic.contains("\"genusergroupname\":\"Staff\""), generic);
        // The HTML list holds the form for creating an external group.
        assertTrue(ok(admin.send("GET", "rest/v1/ExtUserGroup", null, "text/html")).body().contains("<form id=\"extusergroup\""));

        // The same post with an empty name gives 400.
        assertEquals(400, admin.post("rest/v1/ExtUserGroup", Map.of("extusergroupname", "", "extusergrouptypeid", "1", "extusergroupprovid", "1")).statusCode());
    }

    @Test
    void directorySearchFindsItsTwoUsers() throws Exception {
        TestServer.Session admin = admin();
        // Searches the test LDAP directory under its user base for the term A, logged in as the
        // directory's admin. Both users must be in the answer.
        String found = ok(admin.post("rest/v1/LDAPEntity", Map.of("url", TestDirectory.url(), "login", TestDirectory.ADMIN,
                "userpwd", TestDirectory.PASSWORD, "usersbasedn", TestDirectory.USERS, "searchFor", "user", "searchTerm", "A",
                "searchWithMail", "true"))).body();
        assertTrue(found.contains("Ada Lovelace") && found.contains("Alan Turing"), found);
    }

    @Test
    void settingsAreExportedAndImportedAgain() throws Exception {
        TestServer.Session admin = admin();
        // the organisation settings and the user groups, encrypted with the password
        Map<String, String> selection = Map.of("checks", "011", "password", "Exchange-Pass1");
        // Adds Export=true to the selection. The answer holds a status and the file as base64 in
        // contents.
        HttpResponse<String> export = ok(admin.post("rest/v1/ConfigExchange", with(selection, "Export", "true")));
        assertEquals("success", field(export, "status"), export.body());
        // Slashes escaped as \/ in the JSON are turned back before the base64 decoding.
        byte[] file = Base64.getDecoder().decode(field(export, "contents").replace("\\/", "/"));

        // The same selection and password with Import=true load the file again, sent as the file
        // part.
        HttpResponse<String> imported = ok(admin.postFile("rest/v1/ConfigExchange", with(selection, "Import", "true"), "file", file));
        assertEquals("success", field(imported, "status"), imported.body());
    }

    @Test
    void anUnknownMergeStrategyOfAnImportIsReportedInItsLog() throws Exception {
        TestServer.Session admin = admin();
        Map<String, String> selection = Map.of("checks", "011", "password", "Exchange-Pass1");
        byte[] file = Base64.getDecoder().decode(field(ok(admin.post("rest/v1/ConfigExchange", with(selection, "Export", "true"))), "contents")
                .replace("\\/", "/"));
        // The import asks for merge strategy "unknown". It still answers 200, and its logOutput
        // must contain 80010116.
        HttpResponse<String> imported = ok(admin.postFile("rest/v1/ConfigExchange", with(with(selection, "Import", "true"), "merge", "unknown"),
                "file", file));
        assertTrue(field(imported, "logOutput").contains("80010116"), imported.body());
    }

    private static Map<String, String> with(Map<String, String> fields, String name, String value) {
        // A new HashMap, since Map.of maps cannot be changed. Nested calls add several fields, as
        // in the merge test.
        Map<String, String> all = new java.util.HashMap<>(fields);
        all.put(name, value);
        return all;
    }

    @Test
    void contactDirectoryHoldsItsTwoEntriesAndAGroupAndAnEmptyNameIsRefused() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/ContactDirectory", Map.of("name", "Partners")));
        String directories = ok(admin.get("rest/v1/ContactDirectory")).body();
        // The directory's id comes from the list, under requestid next to status, which holds the
        // name.
        Matcher id = Pattern.compile("\"requestid\":(\\d+),\\s*\"status\":\"Partners\"").matcher(directories);
        assertTrue(id.find(), directories);
        // Entries are posted to and listed from the directory's own path.
        String entries = "rest/v1/ContactDirEntry/ContactDirectory/" + id.group(1);
        ok(admin.post(entries, Map.of("emailaddress", "ada@example.org", "title", "Lovelace")));
        ok(admin.post(entries, Map.of("emailaddress", "alan@example.org", "title", "Turing")));
        String listed = ok(admin.get(entries)).body();
        assertTrue(listed.contains("ada@example.org") && listed.contains("alan@example.org"), listed);
        // a group of the directory: made (no group id given) and listed with the directory's groups
        ok(admin.post("rest/v1/ContactDirGroup", Map.of("toid", id.group(1), "label", "Reviewers")));
        String groups = ok(admin.get("rest/v1/ContactDirGroup/ContactDirectory/" + id.group(1))).body();
        assertTrue(groups.contains("\"label\":\"Reviewers\""), groups);
        String groupList = ok(admin.send("GET", "rest/v1/ContactDirGroup/ContactDirectory/" + id.group(1), null, "text/html")).body();
        // The HTML list shows the group's link followed by a cell with 0.
        assertTrue(groupList.contains(">Reviewers</a></td><td>0</td>"), groupList);

        // A name of a single space is refused with 400.
        assertEquals(400, admin.post("rest/v1/ContactDirectory", Map.of("name", " ")).statusCode());
    }

    @Test
    void dashboardPageOpensWithItsContent() throws Exception {
        TestServer.Session admin = admin();
        // An empty path asked for as text/html gives the dashboard page.
        String page = ok(admin.send("GET", "", null, "text/html")).body();
        // the dashboard of the server, with the menu of the logged-in administrator
        assertTrue(page.contains("<span id=\"loggedinsecsignid\">" + TestServer.ADMIN + "</span>"), page);
        assertTrue(page.contains("<p id=\"databasestatus\">up</p>"), page);
        assertTrue(page.contains("<form id=\"dialog-create-secsignid\""), page);
        // the login page of the dashboard, for a browser without session (portal and signature portal licensed)
        TestServer.licence("portal", "signaturePortal");
        // A new Session with no log-in, as a browser without a session.
        String login = ok(new TestServer.Session().send("GET", "rest/login/v1/DashboardLogin", null, "text/html")).body();
        assertTrue(login.contains("<form id=\"login\" method=\"post\" action=\"/rest/login/v1/LoginStart\">"), login);
    }
}
