/*
 * Exercises the service wiring against the started server. Inside one request scope holding an
 * open database connection and a server session, the portal, workflow, mail, inbox and SMTP
 * services are created, and an SMTP sign rule is saved and read back. The connection is rolled
 * back in finally, so nothing stays stored. Further tests check that a service with a field that
 * cannot be injected is not cached, that a REST call works without an optional flag, and that
 * licence counters reach the database on each update.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.secsignid.service.signatureportal.util.ImmutableWorkflowConf;

class ServiceWiringTest {

    /** A type that no service class implements. */
    interface Unserved {
    }

    /** A service one of whose fields cannot be injected. */
    @Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
    public static class HalfBuilt {
        /**
         * No service implements Unserved, so building HalfBuilt must fail at this field.
         */
        @Injectable
        private Unserved missing;
    }

    @Test
    void portalWorkflowAndMailServicesAreCreatedInARequestOfTheStartedServer() throws Exception {
        AppContext context = TestServer.start();
        // A time-based organisation ID that differs from the IDs used in earlier runs.
        long orgId = System.currentTimeMillis();
        SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        registry.initRequestScope();
        Connection connection = context.openConnection();
        try {
            // The connection and the server session are registered in the request scope, so
            // services that inject these types receive these objects.
            registry.registerRequestScoped(Connection.class, connection);
            registry.registerRequestScoped(AbstractServerSession.class, new ServerSession(null, orgId));

            // the document store of the start, the profile lookup and the workflow settings
            assertNotNull(ServiceLocator.getInstance(PortalService.class));
            assertNotNull(ServiceLocator.getInstance(WorkflPortfolioStepService.class));
            assertNotNull(ServiceLocator.getInstance(WorkflowMailService.class));
            assertNotNull(ServiceLocator.getInstance(BulkSignService.class));
            // The workflow settings for the organisation come back as ImmutableWorkflowConf.
            assertInstanceOf(ImmutableWorkflowConf.class, ServiceLocator.getInstance(WorkflowConfigService2.class).getWorkflowConfig(orgId));
            // the inbox settings through their DAO, and the licence counters of the start
            assertNotNull(ServiceLocator.getInstance(InboxService.class).loadInboxConfig(orgId));
            assertNotNull(LicenceCounters.getInstance());

            // the signing gateway's rules keep their address
            SmtpConfigService smtp = ServiceLocator.getInstance(SmtpConfigService.class);
            // Loads the organisation's sign configuration, replaces its rules with one rule and
            // its mappings with none, and saves it.
            SmtpSignConfigTO config = smtp.loadSignConfig(orgId);
            EmailSignTO rule = new EmailSignTO();
            rule.setEmailAddress("*@example.org");
            rule.setSignatureMode(4);
            config.setRules(List.of(rule));
            config.setMappings(List.of());
            smtp.saveSignConfig(config, orgId, 1L);
            // The reloaded rule keeps the wildcard address.
            assertEquals("*@example.org", smtp.loadSignConfig(orgId).getRules().get(0).getEmailAddress());
        } finally {
            // Rolls back the test's writes before the connection is closed.
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void aRequestFlagThatIsNotGivenCountsAsFalse() throws Exception {
        // The licence admits only the field-list operation.
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.Field.getFieldList");

        // the field list asks for suggestions only when showsuggestion is given
        assertEquals(200, admin.get("rest/v1/Field").statusCode());
    }

    @Test
    void aServiceWhoseFieldCannotBeInjectedIsNotKept() throws Exception {
        SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        registry.initRequestScope();

        // Construction fails because the field cannot be injected.
        assertThrows(ServiceRuntimeException.class, () -> ServiceLocator.getInstance(HalfBuilt.class));
        // The failed instance must not remain in the scope, or a later lookup would return a
        // half-built object.
        assertNull(registry.getRequestScope().get(HalfBuilt.class));
    }

    @Test
    void licenceCountsAreStoredOnEveryUpdateOfTheStoredCounters() throws Exception {
        TestServer.start();
        // A first update brings the stored counters up to date, so the next difference is exactly
        // the one counted login.
        LicenceCounters.updateStoredCounters();
        long stored = storedTotpLogIns();
        LicenceCounters.getInstance().countTotpLogIn();
        LicenceCounters.updateStoredCounters();
        // For example, 7 stored logins before plus one counted must read 8 after the second
        // update.
        assertEquals(stored + 1, storedTotpLogIns());
    }

    private static long storedTotpLogIns() throws Exception {
        AppContext context = AppContext.getInstance();
        Connection connection = context.openConnection();
        try {
            // Reads the first stored counter row's TOTP login count, using the open connection.
            return new LicenceCounterService(context, null).loadAll(connection).get(0).getTotpLogIns();
        } finally {
            context.closeConnection(connection);
        }
    }
}
