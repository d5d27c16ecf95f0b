package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.DataProcess;

/**
 * The first start on an empty database: organisation 1, the data processes and the rights of
 * the first super administrator, who is created without a login and then logs in.
 */
class FirstStartTest {

    private static final String ORGANIZATION_LIST = "welroren.secsignid.rest.v1.Organization.getOrganizationList";

    @Test
    void theFirstSuperAdministratorIsCreatedLogsInAndReadsTheOrganisation() throws Exception {
        // empty database: the login page asks for the super administrator, who is created and
        // logs in with the dashboard login (see TestServer.adminSession)
        TestServer.Session admin = TestServer.adminSession();
        assertNotNull(admin.csrfToken);

        // Both processes are licensed before the requests that call them.
        TestServer.licence("process." + ORGANIZATION_LIST, "process.welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic");
        HttpResponse<String> organisations = admin.get("rest/v1/Organization");

        assertEquals(200, organisations.statusCode(), organisations.body());
        assertTrue(organisations.body().contains("\"shortname\":\"test\""), organisations.body());
        // organisation 1 has the base URL of the settings
        assertTrue(organisations.body().contains("\"baseurl\":\"" + TestServer.baseUrl().replaceAll("/$", "") + "\""), organisations.body());
        // the login is recorded as a password login (use type 28) of his SecSign ID, with its date
        String logins = admin.get("rest/v1/Statistic/" + TestServer.ADMIN + "?logins").body();
        // (?s) lets the pattern span line breaks, and \d+ requires the date to be written as a
        // bare number, not a string.
        assertTrue(logins.contains("\"usetypeid\":28") && logins.matches("(?s).*\"datecreated\":\\d+.*"), logins);
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        // Makes sure the super administrator exists, so the refusal below is about the password
        // and not an unknown user.
        TestServer.adminSession();

        // the password step of the dashboard login opens no session
        TestServer.Session browser = new TestServer.Session();
        // LoginStart answers with the path of the next step in "sendredirect", and the password is
        // posted there.
        String next = TestServer.field(browser.post("rest/login/v1/LoginStart", Map.of("username", TestServer.ADMIN)), "sendredirect");
        HttpResponse<String> step = browser.post(next, Map.of("password", "wrong"));
        assertTrue(step.body().contains("\"usrpwdinvalid\":true"), step.body());
        assertTrue(step.headers().allValues("Set-Cookie").stream().noneMatch(c -> c.startsWith("secsign-server-session-id=")));

        // HTTP authentication with a wrong password is refused with a challenge
        String credentials = Base64.getEncoder().encodeToString((TestServer.ADMIN + ":wrong").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> refused = TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "rest/v1/Organization"))
                .header("Accept", "application/json").header("Authorization", "Basic " + credentials).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, refused.statusCode());
        assertEquals("Basic realm=SecPKI", refused.headers().firstValue("WWW-Authenticate").orElse(null));
        // The 401 reply carries no Last-Modified header.
        assertTrue(refused.headers().firstValue("Last-Modified").isEmpty());
    }

    @Test
    void everyRequestIsAnswered() throws Exception {
        TestServer.start();
        // REST belongs to the SecSign ID server: the web server serves no such path
        HttpResponse<String> rest = TestServer.client().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + TestServer.port("secwebserver.port") + "/rest/v1/Organization")).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        // This goes to the web server's own port, not to the base URL.
        assertEquals(404, rest.statusCode());

        // the metrics without their password
        HttpResponse<String> metrics = TestServer.get(TestServer.client(), "metrics");
        assertEquals(401, metrics.statusCode());
        assertEquals("Basic realm=SecPKI", metrics.headers().firstValue("WWW-Authenticate").orElse(null));

        // a handler that sends nothing (the app interface without licence): the request ends at once
        long start = System.currentTimeMillis();
        // The handler sends no reply, so send fails with an IOException. The 10 second bound,
        // below the 20 second timeout, shows that the connection was closed rather than timed out.
        assertThrows(IOException.class, () -> TestServer.client().send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "SecSignAppApi"))
                .timeout(Duration.ofSeconds(20)).POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString()));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void dataProcessesAreImportedAndFoundByTheirDotComNames() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            // Importing "FirstStartTest.a.b" also creates its parent "FirstStartTest.a".
            new DataProcessService(context, null).importDotComNames(new String[] {"FirstStartTest.a.b", "FirstStartTest.a.c"}, connection);
            // a second import of a known name adds nothing
            new DataProcessService(context, null).importDotComNames(new String[] {"FirstStartTest.a.b"}, connection);

            DataProcess b = (DataProcess) new DataProcessService(context, null).resolveDotComName("FirstStartTest.a.b", connection);
            DataProcess a = (DataProcess) new DataProcessService(context, null).resolveDotComName("FirstStartTest.a", connection);
            assertEquals("b", b.getShortName());
            assertEquals(a.getId(), b.getParentId());
            assertEquals("FirstStartTest.a.b", b.getFullName());
            DataProcess pattern = new DataProcess();
            pattern.setParentId(a.getId());
            // Exactly the two children b and c: the repeated import of b added no second row.
            assertEquals(2, new DataProcessService(context, null).findByExample(pattern, connection).size());
            // An unknown name gives null, not an exception.
            assertNull(new DataProcessService(context, null).resolveDotComName("FirstStartTest.a.x", connection));
            // the program's processes were imported with the tables
            assertNotNull(new DataProcessService(context, null).resolveDotComName(ORGANIZATION_LIST, connection));
        } finally {
            // Rolled back so that the imported names do not reach other tests on the same server.
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void aDataProcessIsSavedAgainWithANewDescription() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            new DataProcessService(context, null).importDotComNames(new String[] {"FirstStartTest.d.e"}, connection);
            DataProcess e = (DataProcess) new DataProcessService(context, null).resolveDotComName("FirstStartTest.d.e", connection);
            e.setDescription("edited");
            // Saving a process that already has an id changes that row, as the lookup by id below
            // shows.
            new DataProcessService(context, null).saveDataProcess(e, connection);
            DataProcess pattern = new DataProcess();
            pattern.setId(e.getId());
            assertEquals("edited", new DataProcessService(context, null).findByExample(pattern, connection).get(0).getDescription());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void aGroupHasTheRightsOfItsProcessAccessesAndOfTheirSubprocesses() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            UserGroupDao2 groups = new UserGroupDao2(context, null);
            Long orgId = OrgDao.getDefaultOrgId(context, connection);
            String sysAdmin = String.valueOf(groups.findIdByName("SysAdmin", orgId, connection));
            String tenantAdmin = String.valueOf(groups.findIdByName("Tenant Administrator", orgId, connection));
            UserGroupResolver resolver = UserGroupResolver.forOrg(orgId, connection);
            // The hierarchy is rebuilt before the checks so that they see the current groups.
            resolver.rebuildHierarchy(connection, true);

            // SysAdmin holds "welroren" with its subprocesses, the tenant administrator single processes
            assertTrue(resolver.checkGrantingGroup(sysAdmin, ORGANIZATION_LIST, null, List.of(), connection, true));
            assertFalse(resolver.checkGrantingGroup(tenantAdmin, ORGANIZATION_LIST, null, List.of(), connection, true));
            assertTrue(resolver.checkGrantingGroup(tenantAdmin, "welroren.secsignid.rest.v1.SecSignId.getUserList", null, List.of(), connection, true));
            // Lying under the "welroren" prefix is not enough: a name with no imported process
            // grants nothing.
            assertFalse(resolver.checkGrantingGroup(sysAdmin, "welroren.unknown.Process.run", null, List.of(), connection, true));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }
}
