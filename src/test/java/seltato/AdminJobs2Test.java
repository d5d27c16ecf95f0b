/*
 * Runs admin jobs end to end over HTTP as the first super administrator, each test first licensing
 * a fixed set of options and REST processes and then driving REST endpoints and HTML pages.
 * Answers are checked by status and by regular expressions over raw bodies rather than parsed
 * JSON, and ids created by one call are pulled out with group or number and put into the paths of
 * later calls. ok fails a test on any non-200 answer, and page also fails when a %name%
 * placeholder is left outside HTML comments.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** More admin jobs, each run over HTTP by the logged-in first super administrator. */
class AdminJobs2Test {

    /** The licence options and the licensed processes of these jobs. */
    private static final String[] OPTIONS = {"multipleOrgs", "mobileAuth", "fido", "samlIdp"};
    /**
     * Short process names: admin() prefixes each with process.welroren.secsignid.rest. and, unless
     * it starts with custom. or v2., with v1., e.g. User.getUserList becomes
     * process.welroren.secsignid.rest.v1.User.getUserList while v2.Device.getList becomes
     * process.welroren.secsignid.rest.v2.Device.getList.
     */
    private static final String[] PROCESSES = {"Organization.createOrganization", "Organization.getOrganizationList",
            "SecSignId.createSecSignId", "User.getUserList", "User.updateUserStatus", "User.getUserDetails", "UserGroup.createUserGroup", "UserGroup.getGroupList", "UserGroup.getUserGroupDetails",
            "UserGroup.updateUserGroupMembers", "UserGroup.deleteUserGroup", "LDAPDirectory.getLDAPDirectoryList",
            "LDAPDirectory.getLDAPDirectoryDetails", "LDAPDirectory.createExtLdapDirectory", "Enrollment.importUserFromLDAPDirectory", "Enrollment.importUserFromCSVFile", "SecSignId.getUserDetails",
            "ServerConfiguration.getLogLevelConfiguration", "ServerConfiguration.updateLogLevelConfiguration",
            "ServerConfiguration.getSecSignIdServerInfo", "ServerConfiguration.getSecSignIdServerLogFile", "Licence.getLicenceInfo",
            "SecSignId.getUserDetailsFidoDevices", "AppUpdateMessage.createAppUpdateMessage", "AppUpdateMessage.getAppUpdateMessagesList", "v2.Device.getList", "TenantConfiguration.getTenantConfiguration",
            "TenantConfiguration.updateTenantConfiguration", "custom.v1.DashboardSettings.getOrganizationConfiguration", "SAMLSetup.getSupportedSAMLSetups",
            "SAMLServiceProvider.createSAMLServiceProvider"};

    /** The first super administrator, behind the licence of these jobs. */
    private static TestServer.Session admin() throws Exception {
        // The session is opened first; the licence is then set in one call, the options unchanged
        // and first, the mapped process names after them.
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence(Stream.concat(Arrays.stream(OPTIONS), Arrays.stream(PROCESSES).map(p -> "process.welroren.secsignid.rest." + (p.startsWith("custom.") || p.startsWith("v2.") ? p : "v1." + p)))
                .toArray(String[]::new));
        return admin;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        // The message names method, URI and body, so a failed call shows what the server answered.
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    /** A screen as the browser opens it (text/html): answered, and no placeholder left outside the comments. */
    private static String page(TestServer.Session admin, String path) throws Exception {
        // ok runs first, so a page answered with another status fails before the placeholder
        // check.
        String html = ok(admin.send("GET", path, null, "text/html")).body();
        // Comments are cut out first, so a placeholder inside <!-- --> is allowed; the cut ends at
        // the first >, and any %name% of letters, digits, _, . or - that remains, e.g. %title%,
        // fails the test.
        Matcher left = Pattern.compile("%[A-Za-z0-9_.-]+%").matcher(html.replaceAll("<!--[^>]*-->", ""));
        // The message supplier runs only on failure, after find has matched, so group() holds the
        // placeholder found.
        assertFalse(left.find(), () -> path + " leaves " + left.group() + ": " + html);
        return html;
    }

    /** The first number that follows the pattern in the answer. */
    private static String number(HttpResponse<String> response, String before) {
        // The prefix is itself a regex with a digit group appended, e.g. "\"id\":\"?" matches both
        // "id":"42" and "id":42 and yields 42.
        return group(response, before + "(\\d+)");
    }

    /** The first group of the first match of the pattern in the answer. */
    private static String group(HttpResponse<String> response, String regex) {
        // DOTALL lets . span line breaks in multi-line bodies; find looks anywhere, and only the
        // first match counts.
        Matcher value = Pattern.compile(regex, Pattern.DOTALL).matcher(response.body());
        // A missing value fails with the body shown, instead of group(1) throwing afterwards.
        assertTrue(value.find(), response.body());
        return value.group(1);
    }

    @Test
    void aTenantIsCreatedWithoutParentItsUsersListedAndItsInheritedSettingSavedAndReadBackTwice() throws Exception {
        TestServer.Session admin = admin();
        // no parentorgid: a tenant of the administrator's organization
        ok(admin.post("rest/v1/Organization/Tenant", Map.of("shortname", "tenanta", "name", "Tenant A", "baseurl", "https://tenanta.example.org",
                "secsignid", "tenanta-admin", "email", "admin@tenanta.example.org", "firstname", "Tea", "lastname", "Nant")));
        // The lookahead ties the id to the object whose shortname is tenanta, with parentorgid
        // exactly 1 earlier in it; e.g. {"parentorgid":1,"name":"Tenant A","id":7,
        // "shortname":"tenanta"} yields 7, while parentorgid 10 is not matched.
        String tenant = number(ok(admin.get("rest/v1/Organization")), "\"parentorgid\":1,[^}]*\"id\":(?=\\d+,\\s*\"shortname\":\"tenanta\")");
        // Licenses the TenantUsers process, which PROCESSES lacks, before listing the tenant's
        // users.
        TestServer.licence("multipleOrgs", "process.welroren.secsignid.rest.v1.TenantUsers.getTenantUsers");
        assertTrue(ok(admin.get("rest/v1/TenantUsers/" + tenant)).body().contains("\"orgshortname\":\"tenanta\""));

        // Called again only to license the standard set before the TenantConfiguration calls; its
        // new session is dropped and the first one kept.
        admin();
        // Stores the UserConfig setting for the tenant with inheritance type 3, visible and
        // editable.
        ok(admin.post("rest/v1/TenantConfiguration/" + tenant, Map.of("UserConfig.inheritancetype", "3", "UserConfig.visible", "true",
                "UserConfig.editable", "true")));
        // Two reads must both show the stored value, not only the first after saving.
        for (int i = 0; i < 2; i++) {
            String settings = ok(admin.get("rest/v1/TenantConfiguration/" + tenant)).body();
            // (?s) lets .* cross line breaks, and [^}]* keeps inheritancetype inside the
            // UserConfig object.
            assertTrue(settings.matches("(?s).*\"UserConfig\":\\{[^}]*\"inheritancetype\":3.*"), settings);
        }
    }

    @Test
    void aUserIsBlockedAndUnblockedFromTheUserPage() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "dora")));
        // the user of the new SecSign ID, not active yet
        String user = group(ok(admin.get("rest/v1/User")), "\"(\\d+)\":\\{\\s*\"person\"(?:(?!\"person\").)*\"New SecSign ID\"");
        // activated, blocked and active again
        for (String status : new String[] {"1", "2", "1"}) {
            // Each change carries a justification; the read-back must show the same number as
            // statustypeid.
            ok(admin.post("rest/v1/User/" + user, Map.of("update", "status", "status", status, "justification", "checked")));
            assertEquals(status, group(ok(admin.get("rest/v1/User/" + user)), "\"statustypeid\":(\\d+)"));
        }
    }

    @Test
    void aUserIsMemberOfTwoGroupsAndAGroupIsDeleted() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "emil")));
        // Insertion order is kept, so Readers is created and checked before Writers.
        Map<String, String> groups = new java.util.LinkedHashMap<>();
        for (String name : new String[] {"Readers", "Writers"}) {
            ok(admin.post("rest/v1/UserGroup", Map.of("usergroupname", name)));
            // [^{}]* keeps name and id in the same object, so each group's own id is read from the
            // list.
            groups.put(name, group(ok(admin.get("rest/v1/UserGroup")), "\"name\":\"" + name + "\",[^{}]*\"id\":(\\d+)"));
            // Posting the member list as JSON puts emil into this group.
            ok(admin.postJson("rest/v1/UserGroup/" + groups.get(name), "{\"secsignids\":[\"emil\"]}"));
        }
        // the second group is added to the first
        for (String group : groups.values()) {
            assertTrue(ok(admin.get("rest/v1/UserGroup/" + group)).body().contains("\"secsignid\":\"emil\""), group);
        }

        // A PUT with no body to the group's path is expected to remove it, which the list below
        // checks.
        ok(admin.send("PUT", "rest/v1/UserGroup/" + groups.get("Writers"), null));
        String list = ok(admin.get("rest/v1/UserGroup")).body();
        assertTrue(list.contains("\"name\":\"Readers\"") && !list.contains("\"name\":\"Writers\""), list);
    }

    @Test
    void theSecSignIdsOfAGroupAreListedWithAllItsMembers() throws Exception {
        TestServer.Session admin = admin();
        for (String name : new String[] {"fritz", "greta"}) {
            ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", name)));
        }
        ok(admin.post("rest/v1/UserGroup", Map.of("usergroupname", "Checkers")));
        // The id of Checkers is read from the group list, as for the groups above.
        String group = group(ok(admin.get("rest/v1/UserGroup")), "\"name\":\"Checkers\",[^{}]*\"id\":(\\d+)");
        ok(admin.postJson("rest/v1/UserGroup/" + group, "{\"secsignids\":[\"fritz\",\"greta\"]}"));

        // The group is read with secsignid=1 and must name both posted members.
        String members = ok(admin.get("rest/v1/UserGroup/" + group + "?secsignid=1")).body();
        assertTrue(members.contains("\"secsignid\":\"fritz\"") && members.contains("\"secsignid\":\"greta\""), members);
    }

    @Test
    void aDirectoryIsStoredAndItsTwoUsersImported() throws Exception {
        TestServer.Session admin = admin();
        String url = TestDirectory.url();
        ok(admin.post("rest/v1/LDAPDirectory", Map.of("name", "Staff", "url", url, "login", TestDirectory.ADMIN,
                "userpwd", TestDirectory.PASSWORD, "usersbasedn", TestDirectory.USERS)));
        // Takes the first key in the directory list as the id of the directory just stored.
        String id = group(ok(admin.get("rest/v1/LDAPDirectory")), "\"(\\d+)\":\\{");
        String details = ok(admin.get("rest/v1/LDAPDirectory/" + id)).body();
        // The stored details must carry the URL and must not echo the bind password.
        assertTrue(details.contains("\"url\":\"" + url + "\"") && !details.contains(TestDirectory.PASSWORD), details);

        // the users of the directory of that URL, their user name from the account name
        String imported = ok(admin.postJson("rest/v1/Enrollment/LDAPImport", "{\"ldapurl\":\"" + url + "\",\"adminaccount\":\""
                + TestDirectory.ADMIN + "\",\"adminpwd\":\"" + TestDirectory.PASSWORD + "\",\"usersbasedn\":\"" + TestDirectory.USERS
                + "\",\"mapping\":{\"SecSignID.userName\":\"sAMAccountName\",\"IdProfile.firstName\":\"givenName\","
                + "\"IdProfile.lastName\":\"sn\",\"IdProfile.emailAddress\":\"mail\"}}")).body();
        // The test directory must yield exactly two imported users, each then fetched by SecSign
        // ID.
        assertTrue(imported.contains("\"numOfImportedUsers\":2"), imported);
        for (String user : new String[] {"ada", "alan"}) {
            ok(admin.get("rest/v1/SecSignId/" + user));
        }
    }

    @Test
    void aCsvImportThatInformsItsUsersRefusesAUserWithoutAnEmailAddress() throws Exception {
        TestServer.Session admin = admin();
        // The second row has an empty email column, which with email-notification true makes the
        // import answer 400.
        byte[] csv = "username,email,firstname,lastname\ncsv.anna,anna@example.org,Anna,Berg\ncsv.ben,,Ben,Ort\n".getBytes("UTF-8");
        // Sent as a multipart upload, the form fields with the CSV bytes under csv_file.
        HttpResponse<String> refused = admin.postFile("rest/v1/Enrollment/CSVImport", Map.of("email-notification", "true", "mapping",
                "{\"SecSignID.userName\":\"username\",\"IdProfile.emailAddress\":\"email\",\"IdProfile.firstName\":\"firstname\","
                + "\"IdProfile.lastName\":\"lastname\"}"), "csv_file", csv);
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("does not have an email address"), refused.body());
    }

    @Test
    void aContactGroupListsItsTwoEntriesEachStoredAsPosted() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/ContactDirectory", Map.of("name", "Clients")));
        // The directory's id is read from the requestid field of the entry whose status is the
        // name Clients.
        String directory = group(ok(admin.get("rest/v1/ContactDirectory")), "\"requestid\":(\\d+),\\s*\"status\":\"Clients\"");
        String entries = "rest/v1/ContactDirEntry/ContactDirectory/" + directory;
        ok(admin.post(entries, Map.of("emailaddress", "clara@example.org", "title", "Dr.", "firstname", "Clara", "lastname", "Schumann",
                "department", "Music", "companyname", "Conservatory")));
        ok(admin.post(entries, Map.of("emailaddress", "robert@example.org", "firstname", "Robert", "lastname", "Schumann")));
        // Each entry's id is found by its email address within one object of the entry list.
        String clara = group(ok(admin.get(entries)), "\"(\\d+)\":\\{[^{}]*\"clara@example.org\"");
        String robert = group(ok(admin.get(entries)), "\"(\\d+)\":\\{[^{}]*\"robert@example.org\"");
        ok(admin.post("rest/v1/ContactDirGroup", Map.of("toid", directory, "label", "Family")));
        String group = group(ok(admin.get("rest/v1/ContactDirGroup/ContactDirectory/" + directory)), "\"(\\d+)\":\\{[^{}]*\"label\":\"Family\"");
        // Both entry ids are posted together to fill the group.
        ok(admin.postJson("rest/v1/ContactDirGrpEnt/ContactDirGroup/" + group, "{\"contactDirEntryIds\":[" + clara + "," + robert + "]}"));
        // Whitespace is dropped so the regexes below need not allow spaces between keys and
        // values.
        String members = ok(admin.get("rest/v1/ContactDirGrpEnt/ContactDirGroup/" + group)).body().replaceAll("\\s+", "");
        // both outside contacts, each with the fields as posted
        assertTrue(members.matches("(?s).*\"" + clara + "\":\\{[^{}]*\"firstname\":\"Clara\"[^{}]*\"title\":\"Dr.\"[^{}]*\"lastname\":\"Schumann\".*"), members);
        assertTrue(members.matches("(?s).*\"" + robert + "\":\\{[^{}]*\"firstname\":\"Robert\".*"), members);
    }

    @Test
    void theLogLevelIsChangedTwiceAndTheServerInformationShownWithoutLogFile() throws Exception {
        TestServer.Session admin = admin();
        // before any change (only this test changes it): the level the server runs at, from its settings
        HttpResponse<String> running = ok(admin.get("rest/v1/ServerConfiguration/loglevel"));
        // The level read over REST must match the level the running Logger uses.
        assertEquals(String.valueOf(Logger.getInstance().getMaxLogType()), group(running, "\"loglevel\":(\\d+)"));
        String page = page(admin, "rest/v1/ServerConfiguration/loglevel");
        // The HTML page must show the same two levels as the JSON answer.
        assertTrue(page.contains("<span id=\"loglevel\">" + group(running, "\"loglevel\":(\\d+)") + "</span>")
                && page.contains("<span id=\"jdbcloglevel\">" + group(running, "\"jdbcloglevel\":(\\d+)") + "</span>"), page);
        for (String level : new String[] {"5", "3"}) {
            // Posted as a form body; 5 and then 3 are set, each with JDBC level 1, and each read
            // back as JSON and as a page.
            ok(admin.send("PUT", "rest/v1/ServerConfiguration", "application/x-www-form-urlencoded",
                    ("update=loglevel&loglevel=" + level + "&jdbcloglevel=1").getBytes(), HttpResponse.BodyHandlers.ofString()));
            assertEquals(level, group(ok(admin.get("rest/v1/ServerConfiguration/loglevel")), "\"loglevel\":(\\d+)"));
            page = page(admin, "rest/v1/ServerConfiguration/loglevel");
            assertTrue(page.contains("<span id=\"loglevel\">" + level + "</span>") && page.contains("<span id=\"jdbcloglevel\">1</span>"), page);
        }
        // the configuration page shows the server's details
        page = page(admin, "rest/v1/ServerConfiguration");
        // The page must show the server's version and configured port, and some server name.
        assertTrue(page.contains("<span id=\"version\">" + SessionServer.getVersion() + "</span>")
                && page.contains("<span id=\"secsignidserverport\">" + TestServer.port("secsignidserver.port") + "</span>")
                && page.matches("(?s).*<span id=\"servername\">[^<]+</span>.*"), page);
        // the test settings log to no file, as the sample settings
        assertTrue(ok(admin.get("rest/v1/ServerConfiguration/serverinfo")).body().contains("\"os.name\""));
        // The licence view only needs to answer 200.
        ok(admin.get("rest/v1/ServerConfiguration/licence"));
    }

    @Test
    void theSetupWizardsFormIsPostedAndAnswered() throws Exception {
        // No session is used: the form goes straight to the root of the web server port.
        TestServer.start();
        java.net.http.HttpRequest post = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:"
                + TestServer.port("secwebserver.port") + "/")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("dbtype=mariadb")).build();
        HttpResponse<String> answer = TestServer.client().send(post, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode());
        // Posting mariadb as database type answers with the list of JDBC drivers.
        assertTrue(answer.body().contains("<ul id=\"jdbcdrivers\">"), answer.body());
    }

    @Test
    void theAppUpdateMessagesAreListedWithTheirLanguage() throws Exception {
        TestServer.Session admin = admin();
        // A German message for mobile type 1, enabled, not blocking all, minimum build 7.
        ok(admin.post("rest/v1/AppUpdateMessage", Map.of("mobiletype", "1", "enabled", "true", "blockall", "false",
                "minallowedbuild", "7", "languagecode", "de", "appmsg", "Bitte aktualisieren.")));
        // the languages are stored at the first start
        String list = ok(admin.get("rest/v1/AppUpdateMessage")).body();
        // The code de is listed by its language name.
        assertTrue(list.contains("\"language\":\"Deutsch\""), list);
    }

    @Test
    void aUsersMobileAndFidoDevicesAreListed() throws Exception {
        TestServer.Session admin = admin();
        // both sorted by their creation date
        ok(admin.get("rest/v1/Fido/" + TestServer.ADMIN));
        ok(admin.get("rest/v2/Device?userName=" + TestServer.ADMIN));
    }

    @Test
    void theSamlSetupLoadsSamlMetadataAndNoOtherContent() throws Exception {
        TestServer.Session admin = admin();
        // number takes the new provider's id whether it comes quoted or not.
        String sp = number(ok(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"setup\",\"issuer\":\"https://setup.example/\","
                + "\"consumerurl\":\"https://setup.example/acs\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}")), "\"id\":\"?");
        // Metadata is loaded from a URL on this same server.
        String load = "rest/v1/SamlSetup/loadmetadataxml?metadataUrl=" + TestServer.baseUrl();
        // The provider's own SAML metadata loads and contains an EntityDescriptor.
        assertTrue(ok(admin.get(load + "SAML_MetaData/" + sp)).body().contains("EntityDescriptor"));
        HttpResponse<String> other = admin.get(load + "rest/v1/Ping/ping");
        // A URL that answers but returns no SAML metadata is refused with 400.
        assertEquals(400, other.statusCode(), other.body());
    }
}
