/*
 * Drives licensed admin jobs end to end against the test server. Each test logs in as the first
 * super administrator and grants a licence naming the options and REST processes it uses. It then
 * calls the endpoints and checks the JSON or HTML answers, or the database rows behind them. The
 * licence decides which endpoints answer, as the pin letter test's 403 shows, so admin() comes
 * before the requests. Some tests write rows through DAOs or managers on a connection of the
 * started AppContext and commit before the HTTP calls read them, closing each connection in a
 * finally block.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import welroren.bo.OrgConfig;
import welroren.user.bo.UserCertificate;

/** Admin jobs run over HTTP by the logged-in first super administrator, behind the licence each needs. */
class AdminJobs5Test {

    /** The first super administrator, with the licence of a job: its options and its processes (those with a dot). */
    private static TestServer.Session admin(String... processes) throws Exception {
        // The session is taken first and the licence set after it. Calling this again with other
        // names changes the licence of the running server under a session already open, so one
        // session can first be refused a job and then be allowed it.
        TestServer.Session admin = TestServer.adminSession();
        String[] licence = new String[processes.length];
        for (int i = 0; i < processes.length; i++) {
            // Names with a dot are REST processes and get the package prefix; the others are
            // licence options taken as they are. For example "v1.User.deleteSoftKeyOfUser" becomes
            // "process.welroren.secsignid.rest.v1.User.deleteSoftKeyOfUser", while "samlIdp" stays
            // "samlIdp".
            licence[i] = processes[i].contains(".") ? "process.welroren.secsignid.rest." + processes[i] : processes[i];
        }
        TestServer.licence(licence);
        return admin;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        // Fails on any status but 200, naming the method, URI and body, so a refused licence or a
        // bad form shows in the report. It returns the response so that calls can be chained.
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    /** The first group of the first match of the pattern in the answer. */
    private static String group(HttpResponse<String> response, String regex) {
        // DOTALL lets the pattern span line breaks in the body. A missing match fails the test
        // with the whole body instead of throwing at group(1).
        Matcher value = Pattern.compile(regex, Pattern.DOTALL).matcher(response.body());
        assertTrue(value.find(), response.body());
        return value.group(1);
    }

    /** The number of rows that the query (with one long parameter) counts. */
    private static long count(String sql, long value) throws Exception {
        // Counts on a connection of the AppContext that start() returns, the same context the
        // tests write through. The connection goes back to the context in the finally block even
        // when the query fails.
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setLong(1, value);
            try (ResultSet rows = query.executeQuery()) {
                // A COUNT query gives exactly one row, so the result of next() is not checked. The
                // SQL must have a single ? to be bound to a long.
                rows.next();
                return rows.getLong(1);
            }
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void aUsersCertificateAndThenHisSoftKeysAreDeleted() throws Exception {
        // Creates user lena and reads her id from the user list. It then gives her two
        // certificates through the manager and deletes first one certificate and then her soft
        // keys over REST, counting her UserCrtBelongsTo links after each step.
        TestServer.Session admin = admin("v1.SecSignId.createSecSignId", "v1.SecSignId.getUserList", "v1.User.deleteSoftKeyOfUser");
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "lena")));
        // Finds lena's object in the JSON list and takes the digits of its useridid; [^}]* keeps
        // the search inside that one object.
        long user = Long.parseLong(group(ok(admin.get("rest/v1/SecSignId")), "\"lena\":\\{[^}]*\"useridid\":(\\d+)"));
        // two signature certificates of lena's, as the server stores a user's certificate
        AppContext context = TestServer.start();
        long[] hashes = new long[2];
        Connection connection = context.openConnection();
        try {
            for (int i = 0; i < 2; i++) {
                UserCertificate certificate = new UserCertificate();
                // Two different PEM files, so the two certificates have different hashes and make
                // two separate links.
                certificate.setCertificate(CertificateRulesTest.der(i == 0 ? "alice.pem" : "bob.pem"));
                certificate.setCertificateTypeId(1L);
                certificate.setUserIdId(user);
                // Both inserts share one connection and are committed together below. Each hash is
                // read from the bean after its insert, and the later PUT and count use it.
                new UserCertificateManager(context, null).insertUserCertificate(certificate, false, connection);
                hashes[i] = certificate.getHashCertificate();
            }
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        String links = "SELECT COUNT(*) FROM UserCrtBelongsTo WHERE userIdId = ?";
        assertEquals(2, count(links, user));

        // PUT on the certificate path removes only the first certificate's link: lena keeps one
        // link, and the second hash still has its link.
        ok(admin.send("PUT", "rest/v1/User/" + user + "/certificate/" + hashes[0], null));
        assertEquals(1, count(links, user));
        assertEquals(1, count("SELECT COUNT(*) FROM UserCrtBelongsTo WHERE hashCertificate = ?", hashes[1]));
        // The soft key PUT removes the link that is left, bringing lena's count to 0.
        ok(admin.send("PUT", "rest/v1/User/" + user + "/softkey", null));
        assertEquals(0, count(links, user));
    }

    @Test
    void aThemeImageRemovedByAnImportLeavesNoLogoPointingAtIt() throws Exception {
        // Exports the theme while only the login logo is set, then sets an ext signature page
        // logo. It imports the export again and checks that the import cleared the ext logo id and
        // kept the login logo id.
        TestServer.Session admin = admin("v1.ConfigExchange.exchangeConfigurations");
        AppContext context = TestServer.start();
        OrgThemeImageDao images = new OrgThemeImageDao(context, null);
        OrgConfigDao configs = new OrgConfigDao(context, null);
        // the login logo is in the theme that is exported, the ext signature page logo comes after it
        Connection connection = context.openConnection();
        long kept;
        try {
            // The image is made and set as the login logo of organisation 1 in one committed
            // transaction before the export, so the exported theme holds it.
            kept = images.createImage("Kept Logo", "image/png", new byte[] {1, 2}, 1L, connection);
            configs.updateImage(kept, "loginlogo", 1L, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        Map<String, String> theme = Map.of("checks", "0000001", "password", "Exchange-Pass1");
        Map<String, String> export = new HashMap<>(theme);
        export.put("Export", "true");
        // The export answer carries the file as base64 in "contents". JSON may escape slashes as
        // \/, so they are turned back before decoding.
        byte[] file = Base64.getDecoder().decode(group(ok(admin.post("rest/v1/ConfigExchange", export)),
                "\"contents\"\\s*:\\s*\"([^\"]*)\"").replace("\\/", "/"));
        connection = context.openConnection();
        try {
            // Made after the export, so the exported file holds nothing of this image.
            configs.updateImage(images.createImage("Removed Logo", "image/png", new byte[] {3, 4}, 1L, connection), "extlogo", 1L, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        // the import takes the theme back to the exported one and removes the later image
        Map<String, String> imported = new HashMap<>(theme);
        imported.put("Import", "true");
        assertTrue(ok(admin.postFile("rest/v1/ConfigExchange", imported, "file", file)).body().contains("\"status\":\"success\""));
        connection = context.openConnection();
        try {
            OrgConfig config = configs.findOrgConfig(1L, connection);
            // The ext logo id must be null after the import, so no logo still points at the
            // removed image.
            assertEquals(null, config.getExtSigLogoId());
            assertEquals(Long.valueOf(kept), config.getLoginLogoId());
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void aPinLetterIsDeletedOnlyWithTheRightToDeleteIt() throws Exception {
        String letters = "v1.RegistrationAuthorityPinLetter.";
        // The licence lets the admin create and list pin letters, but not delete them.
        TestServer.Session admin = admin(letters + "createRegistrationAuthorityPinLetter", letters + "getRegistrationAuthorityPinLetterList");
        // The new letter's id is taken as the first numeric key that opens an object in the
        // answer.
        String id = group(ok(admin.postFile("rest/v1/RegistrationAuthorityPinLetter", Map.of("pinlettername", "Welcome"), "letter",
                PortalJobsTest.pdf("Your PIN"))), "\"(\\d+)\":\\{");
        // the right to create pin letters is not the right to delete them
        assertEquals(403, admin.send("PUT", "rest/v1/RegistrationAuthorityPinLetter/" + id, null).statusCode());
        assertTrue(ok(admin.get("rest/v1/RegistrationAuthorityPinLetter")).body().contains("\"" + id + "\":"));
        // Relicenses with delete and list while the same session stays logged in, so the returned
        // session is not needed.
        admin(letters + "deleteRegistrationAuthorityPinLetter", letters + "getRegistrationAuthorityPinLetterList");
        ok(admin.send("PUT", "rest/v1/RegistrationAuthorityPinLetter/" + id, null));
        assertFalse(ok(admin.get("rest/v1/RegistrationAuthorityPinLetter")).body().contains("\"" + id + "\":"));
    }

    @Test
    void aDashboardSessionsDetailsNameItsState() throws Exception {
        // Finds the dashboard session in the session list by its type name, takes its id and asks
        // for its details as HTML.
        TestServer.Session admin = admin("v1.ServerSession.getServerSessionList", "v1.ServerSession.getServerSessionDetails");
        // The id is a run of word characters, and [^}]* keeps the type name in the same object as
        // the id.
        String id = group(ok(admin.get("rest/v1/ServerSession")), "\"id\":\"(\\w+)\",[^}]*\"typename\":\"SecSign ID Dashboard Session\"");
        // Asking for text/html gives the rendered details page instead of JSON.
        String details = ok(admin.send("GET", "rest/v1/ServerSession/" + id, null, "text/html")).body();
        // a password log-in binds no auth session, whose state the details name
        assertTrue(details.contains("<span id=\"statename\"></span>"), details);
    }

    @Test
    void theBlockListShowsItsEntriesAndRemovesOneByName() throws Exception {
        String list = "v2.DeletedSecSignIdBlockList.";
        // The block list is on the v2 API, and its get and update processes make up the whole
        // licence.
        TestServer.Session admin = admin(list + "getBlockList", list + "updateBlockList");
        ok(admin.post("rest/v2/DeletedSecSignIdBlockList", Map.of("username", "gone.user", "reason", "moved-away-r4")));
        // a name is on the list once
        assertEquals(409, admin.post("rest/v2/DeletedSecSignIdBlockList", Map.of("username", "gone.user", "reason", "again")).statusCode());
        // The JSON list is keyed by position, with the first entry under "0"; (?s) lets .* run
        // over line breaks.
        assertTrue(ok(admin.get("rest/v2/DeletedSecSignIdBlockList")).body().matches("(?s)\\{\\s*\"0\":\\{[^}]*\"deleteReason\":\"moved-away-r4\".*"));
        String entry = "<span id=\"deletereason\">moved-away-r4</span>";
        String page = ok(admin.send("GET", "rest/v2/DeletedSecSignIdBlockList", null, "text/html")).body();
        // The HTML page shows the deletion date as two digits, two digits and four digits with
        // dots, then an eight-character time. That line must come just before the reason's line.
        assertTrue(page.matches("(?s).*<span id=\"datedeleted\">\\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8}</span>\n" + entry + ".*"), page);
        // a name not on the list is refused, one on it is removed
        assertEquals(400, admin.send("PUT", "rest/v2/DeletedSecSignIdBlockList/Username/never.listed", null).statusCode());
        ok(admin.send("PUT", "rest/v2/DeletedSecSignIdBlockList/Username/gone.user", null));
        assertFalse(ok(admin.send("GET", "rest/v2/DeletedSecSignIdBlockList", null, "text/html")).body().contains(entry));
    }

    @Test
    void twoSamlServiceProvidersShareOneRootCa() throws Exception {
        String sp = "v1.SAMLServiceProvider.";
        // samlIdp is a licence option and the others are processes. The trust center details are
        // read later to count the root certificates.
        TestServer.Session admin = admin("samlIdp", sp + "createSAMLServiceProvider", "v1.TrustCenter.getTrustCenterDetails");
        for (String name : new String[] {"shop-a", "shop-b"}) {
            // Each provider is posted as JSON with softkey "new". After both posts, the trust
            // center details must still name only one SAML root.
            ok(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"" + name + "\",\"issuer\":\"https://" + name + ".example/\","
                    + "\"consumerurl\":\"https://" + name + ".example/acs\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}"));
        }
        String trusted = ok(admin.get("rest/v1/TrustCenter/" + SamlServiceProvRest.certValidityDays)).body();
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // the appearances of the root's name even when one comes last. Here it must be exactly 1.
        assertEquals(1, trusted.split("CN=SAML Root CA", -1).length - 1, trusted);
    }

    @Test
    void aSamlIdentityProviderShowsItsMetadataUrl() throws Exception {
        String idp = "v1.SamlIdentityProvider.";
        // Create, details, list and update of SAML identity providers, and nothing else.
        TestServer.Session admin = admin(idp + "createSamlIdentityProvider", idp + "getSamlIdentityProviderDetails", idp + "getSamlIdentityProviderList",
                idp + "updateSamlIdentityProvider");
        String posted = "{\"nameSAML\":\"Meta\",\"ssoServiceUrl\":\"https://idp.example.org/sso\",\"metadataUrl\":\"https://idp.example.org/metadata\","
                + "\"nameIdPolicy\":\"email\",\"assertConsAttr\":\"false\",\"forceAuthn\":\"true\",\"isPassive\":\"false\",\"active\":\"true\","
                + "\"attrForUsername\":\"uid\",\"autoGroupSAML\":[],\"attrsource\":[]}";
        // The create answer holds the new id as a bare number.
        String id = group(ok(admin.postJson("rest/v1/SamlIdentityProvider", posted)), "\"id\":(\\d+)");
        String details = ok(admin.get("rest/v1/SamlIdentityProvider/" + id)).body();
        // The details answer uses the lower-case key metadataurl for the posted metadataUrl.
        assertTrue(details.contains("\"metadataurl\":\"https://idp.example.org/metadata\""), details);
        // a provider that forces a new log-in is on the lists too
        assertTrue(ok(admin.get("rest/v1/SamlIdentityProvider")).body().matches("(?s).*\"" + id + "\":\\{[^}]*\"forceauthn\":true.*"));
        // The combined identity provider list keys a SAML provider as SAML plus its id, for
        // example SAML7 for id 7.
        assertTrue(ok(admin.get("rest/v1/IdentityProvider")).body().matches("(?s).*\"SAML" + id + "\":\\{[^}]*\"forceauthn\":true.*"));
        String page = ok(admin.send("GET", "rest/v1/IdentityProvider", null, "text/html")).body();
        // The HTML list marks the row's type and active flag in data attributes, with the name on
        // the next line.
        assertTrue(page.contains("data-id=\"" + id + "\" data-idptype=\"SAML\" data-active=\"1\">\n<span id=\"name\">Meta</span>"), page);
        // switched off, it keeps its other flags
        ok(admin.postJson("rest/v1/SamlIdentityProvider/" + id, "{\"update\":\"status\",\"status\":\"0\"}"));
        String switchedOff = ok(admin.get("rest/v1/SamlIdentityProvider/" + id)).body();
        // The active value may come quoted or not, hence the optional quote in the pattern.
        // forceauthn must still be true.
        assertTrue(switchedOff.matches("(?s).*\"active\":\"?0.*") && switchedOff.contains("\"forceauthn\":true"), switchedOff);
    }

    @Test
    void theDashboardPageChecksItsRightsOnItsOwnConnectionSoLaterRequestsReadTheNewState() throws Exception {
        // Makes a provider and fires six reads at once. It then runs three rounds, each
        // relicensing, loading the HTML list, switching the status and reading the details eight
        // times. Every read must show the new status.
        String idp = "v1.SamlIdentityProvider.";
        String[] rights = {idp + "createSamlIdentityProvider", idp + "getSamlIdentityProviderDetails", idp + "getSamlIdentityProviderList",
                idp + "updateSamlIdentityProvider"};
        TestServer.Session admin = admin(rights);
        String id = group(ok(admin.postJson("rest/v1/SamlIdentityProvider", "{\"nameSAML\":\"Switched\",\"ssoServiceUrl\":\"https://idp.example.org/sso\","
                + "\"nameIdPolicy\":\"email\",\"active\":\"true\",\"autoGroupSAML\":[],\"attrsource\":[]}")), "\"id\":(\\d+)");
        // requests at once leave several connections in the pool
        ExecutorService clients = Executors.newFixedThreadPool(6);
        Callable<HttpResponse<String>> read = () -> admin.get("rest/v1/SamlIdentityProvider/" + id);
        // invokeAll waits for all six reads. get() throws if a read failed, and ok() checks each
        // status.
        for (Future<HttpResponse<String>> answer : clients.invokeAll(Collections.nCopies(6, read))) {
            ok(answer.get());
        }
        clients.shutdown();
        // The status goes 0, 1 and 0, so every round changes the value the reads must see.
        for (String status : new String[] {"0", "1", "0"}) {
            admin(rights); // a new licence: the page checks its cached rights on the database again
            ok(admin.send("GET", "rest/v1/IdentityProvider", null, "text/html"));
            ok(admin.postJson("rest/v1/SamlIdentityProvider/" + id, "{\"update\":\"status\",\"status\":\"" + status + "\"}"));
            // Eight reads in a row for each status. The \D after the status keeps "0" or "1" from
            // matching the start of a longer number.
            for (int i = 0; i < 8; i++) {
                String details = ok(admin.get("rest/v1/SamlIdentityProvider/" + id)).body();
                assertTrue(details.matches("(?s).*\"active\":\"?" + status + "\\D.*"), details);
            }
        }
    }

    @Test
    void theAdministratorIsToldOfAUserWithoutALogInMethod() throws Exception {
        // signing is a licence option and the other two are processes.
        TestServer.Session admin = admin("signing", "v1.SecSignId.createSecSignId", "v1.SecSignId.updateUserStatus");
        // the default e-mail groups, as a start with this licence makes them
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            // The e-mail groups are committed, so the REST calls that follow see them.
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "nomethod.user")));
        // Status "1" is posted on the user's status path before the log-ins.
        ok(admin.post("rest/v1/SecSignId/nomethod.user/status", Map.of("status", "1")));
        // the first log-in puts him in the password log-in's group, the next finds no password set up
        for (int i = 0; i < 2; i++) {
            // A new Session that is not logged in. Its answers are not checked, only the mail they
            // lead to.
            new TestServer.Session().post("rest/login/v1/LoginStart", Map.of("username", "nomethod.user"));
        }
        // The mail is picked by its text: it names the user and says he cannot log in.
        // assertNotNull then fails the test if no mail was found.
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.data().contains("nomethod.user") && m.data().contains("cannot log in"));
        assertNotNull(mail);
        // The mail goes to the admin address alone, as a one-element list.
        assertEquals(java.util.List.of("admin@example.org"), mail.to());
    }

    @Test
    void theRemoteSignatureHistoryIsExportedAgainAfterAnExportOfChosenColumns() throws Exception {
        TestServer.Session admin = admin("remoteSignature", "v1.RemoteSignatureHistory.getRemoteSignatureHistory",
                "v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration");
        // enableremsighstry "true" switches the history on before both downloads.
        ok(admin.post("rest/v1/RemoteSignatureHistoryConfiguration", Map.of("enableremsighstry", "true")));
        // First an export of the username column alone, then a plain export. The second must still
        // answer 200 after the first chose columns.
        ok(admin.get("rest/v1/RemoteSignatureHistory?download=1&exportedfields=username"));
        ok(admin.get("rest/v1/RemoteSignatureHistory?download=1"));
    }

    @Test
    void aSwisscomAccountSavedTwiceWithItsUserNameIsListedOnce() throws Exception {
        TestServer.Session admin = admin("remoteSignature", "v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
                "v1.SecSignId.getUserDetails");
        // The admin's own useridid from his details; [^}]* keeps the search inside the secsignid
        // object.
        String userIdId = group(ok(admin.get("rest/v1/SecSignId/" + TestServer.ADMIN)), "\"secsignid\":\\{[^}]*\"useridid\":(\\d+)");
        for (int i = 0; i < 2; i++) {
            // Posted twice with the same user, provider type and provider user name.
            ok(admin.post("rest/v1/RemoteSignatureAccount", Map.of("useridid", userIdId, "remsigprovtypeid", "3",
                    "remsigprovusername", "swiss.signer")));
        }
        String accounts = ok(admin.get("rest/v1/RemoteSignatureAccount")).body();
        // Counts the appearances of the user name as in the SAML test, with the dot escaped. The
        // list must name the account once.
        assertEquals(1, accounts.split("swiss\\.signer", -1).length - 1, accounts);
    }
}
