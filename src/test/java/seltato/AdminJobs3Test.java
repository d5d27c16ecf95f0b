/*
 * Runs admin jobs end to end over HTTP. Each test opens a session of the first super administrator
 * and sets a licence that names only the options and process rights the job needs. It then calls
 * the REST endpoints and checks the answer bodies with substring or regex matches. The helpers
 * admin, id and ok set up the session and licence, pull the first numeric id out of a JSON body,
 * and fail any answer that is not 200. The schedule test also works on the database through the
 * started AppContext: it commits its own row so that the server's requests see it, and closes its
 * connection in a finally block.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Admin jobs run over HTTP by the logged-in first super administrator, behind the licence each needs. */
class AdminJobs3Test {

    /** The first super administrator, with the licence of a job: its options and its processes (those with a dot). */
    private static TestServer.Session admin(String... processes) throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String[] licence = new String[processes.length];
        for (int i = 0; i < processes.length; i++) {
            // An argument with a dot is a process right and gets the REST process prefix, so
            // v1.UserGroup.getGroupList becomes that prefix followed by v1.UserGroup.getGroupList.
            // An argument without a dot, such as samlIdp or signaturePortal, goes in unchanged as
            // a plain licence option. With no arguments the licence is set from an empty array.
            licence[i] = processes[i].contains(".") ? "process.welroren.secsignid.rest." + processes[i] : processes[i];
        }
        TestServer.licence(licence);
        return admin;
    }

    /** The id of the object that an answer shows. */
    private static String id(HttpResponse<String> response) {
        // Takes the first "id":digits pair anywhere in the body, in text order, so in a nested
        // answer the id captured is whichever appears first. A body without one fails the test and
        // shows the body as the message.
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\":(\\d+)").matcher(response.body());
        assertTrue(id.find(), response.body());
        return id.group(1);
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        // Any status other than 200 fails here, naming the request method, the URI and the body,
        // so a failing step shows which call broke. The response is returned so that calls can be
        // wrapped inline.
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    @Test
    void aTrustedListIsSignedWithAnUploadedSoftKey() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // The signing process right is licensed through the PKI test helper, and the test CA is
        // trusted before the PKCS#12 key is uploaded with the request.
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile");
        PkiJobsTest.trustTestCa(admin);
        byte[] list = "<TrustServiceStatusList Id=\"tsl\"><SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier></SchemeInformation></TrustServiceStatusList>"
                .getBytes(StandardCharsets.UTF_8);
        // The list and the key file go as multipart parts and the key's PIN as a form field. The
        // answer must report the state SIGNED and carries the process id that the download below
        // needs.
        HttpResponse<String> signed = ok(admin.postMultipart("rest/v1/Signature", Map.of("pwd", "alice-pin"),
                Map.of("sig_file", list, "softkeypkcs12", PkiJobsTest.resource("alice.p12"))));
        assertTrue(signed.body().contains("\"signaturestate\":\"SIGNED\""), signed.body());
        String process = TestServer.field(signed, "sigprocessid");
        // the signature closes the list and carries the certificate that its check reads
        String download = ok(admin.get("rest/v1/Signature/" + process + "?download-sig")).body();
        // endsWith requires the signature element to be the last child, directly before the list's
        // closing tag, so the signature sits inside the signed document.
        assertTrue(download.contains("<dsig:X509Certificate>") && download.endsWith("</dsig:Signature></TrustServiceStatusList>"), download);
    }

    @Test
    void theComponentCatalogueOpensFilledIn() throws Exception {
        TestServer.Session admin = admin();
        // The fourth argument asks for text/html, so the page is rendered instead of JSON. The
        // admin's user name and this session's CSRF token must both appear as data attributes.
        String page = ok(admin.send("GET", "rest/v1/ComponentCatalog", null, "text/html")).body();
        assertTrue(page.contains("data-username=\"" + TestServer.ADMIN + "\"") && page.contains("data-csrftoken=\"" + admin.csrfToken + "\""), page);
    }

    @Test
    void aSamlIdentityProviderKeepsWhatWasPosted() throws Exception {
        String idp = "v1.SamlIdentityProvider.";
        TestServer.Session admin = admin(idp + "createSamlIdentityProvider", idp + "getSamlIdentityProviderDetails", idp + "getSamlIdentityProviderList");
        // as the dialog posts it: the fields, and the groups and attribute sources as lists
        String posted = "{\"nameSAML\":\"Corp\",\"ssoServiceUrl\":\"https://idp.example.org/sso\",\"metadataUrl\":\"https://idp.example.org/metadata\","
                + "\"nameIdPolicy\":\"email\",\"assertConsAttr\":\"false\",\"forceAuthn\":\"true\",\"isPassive\":\"false\","
                + "\"postLoginUri\":\"https://app.example.org/welcome\",\"logoutUri\":\"https://app.example.org/bye\",\"active\":\"true\","
                + "\"attrForUsername\":\"uid\",\"autoGroupSAML\":[],\"attrsource\":[]}";
        // The flag values are posted as the strings "true" and "false", yet the details below must
        // show them as JSON booleans.
        String id = id(ok(admin.postJson("rest/v1/SamlIdentityProvider", posted)));
        String details = ok(admin.get("rest/v1/SamlIdentityProvider/" + id)).body();
        // the single sign-on URL is the provider's url; the flags under their own names
        assertTrue(details.contains("\"url\":\"https://idp.example.org/sso\"") && details.contains("\"forceauthn\":true")
                && details.contains("\"ispassive\":false"), details);
    }

    @Test
    void anIdentityProviderDeletedByItsListKeyLeavesTheList() throws Exception {
        String idp = "v1.SamlIdentityProvider.";
        TestServer.Session admin = admin(idp + "createSamlIdentityProvider", idp + "getSamlIdentityProviderList", idp + "deleteSamlIdentityProvider");
        String id = id(ok(admin.postJson("rest/v1/SamlIdentityProvider", "{\"nameSAML\":\"Leaving\",\"ssoServiceUrl\":\"https://leaving.example.org/sso\","
                + "\"metadataUrl\":\"https://leaving.example.org/metadata\",\"nameIdPolicy\":\"email\",\"active\":\"true\",\"autoGroupSAML\":[],\"attrsource\":[]}")));
        // For an id of 12 the combined list would hold the quoted key "SAML12"; this check looks
        // for exactly that key.
        assertTrue(ok(admin.get("rest/v1/IdentityProvider")).body().contains("\"SAML" + id + "\""));
        // the list keys an entry by its type and id, and the deletion takes that key
        ok(admin.send("PUT", "rest/v1/IdentityProvider/SAML" + id, null));
        String list = ok(admin.get("rest/v1/IdentityProvider")).body();
        assertFalse(list.contains("\"SAML" + id + "\""), list);
    }

    @Test
    void aSamlServiceProviderShowsTheNameOfItsNewSigningKey() throws Exception {
        String sp = "v1.SAMLServiceProvider.";
        // samlIdp has no dot, so it is passed as a licence option, while the two process rights
        // get the REST prefix.
        TestServer.Session admin = admin("samlIdp", sp + "createSAMLServiceProvider", sp + "getSAMLServiceProviderDetails");
        String id = id(ok(admin.postJson("rest/v1/SAMLServiceProvider", "{\"name\":\"shop\",\"issuer\":\"https://shop.example/\","
                + "\"consumerurl\":\"https://shop.example/acs\",\"srcattrname\":\"secSignID\",\"softkey\":\"new\",\"allowedGroup\":[]}")));
        String details = ok(admin.get("rest/v1/SAMLServiceProvider/" + id)).body();
        // softkey "new" asks for a fresh signing key. The details must name it with the
        // certificate label, then any suffix without quotes, then its numeric id in brackets.
        assertTrue(details.matches("(?s).*\"softkeyname\":\"SAML Response certificate[^\"]* \\(ID: \\d+\\)\".*"), details);
    }

    @Test
    void theSysAdminGroupShowsItsNameAndThePortalStatisticItsFigures() throws Exception {
        TestServer.Session admin = admin("v1.UserGroup.getGroupList", "v1.UserGroup.getUserGroupDetails", "signaturePortal",
                "signatureportal.v1.SPStatistic.getSignaturePortalStatistic");
        // [^{}]* keeps the match inside the single JSON object whose name is SysAdmin, so the
        // captured id belongs to that group and not to a neighbouring entry.
        java.util.regex.Matcher sysAdmin = java.util.regex.Pattern.compile("\"name\":\"SysAdmin\",[^{}]*\"id\":(\\d+)").matcher(ok(admin.get("rest/v1/UserGroup")).body());
        assertTrue(sysAdmin.find());
        // its name, though the form that renames a group is left out for SysAdmin
        String details = ok(admin.send("GET", "rest/v1/UserGroup/" + sysAdmin.group(1), null, "text/html")).body();
        assertTrue(details.contains("<span id=\"name\">SysAdmin</span>"), details);
        new java.io.File("target/document-store").mkdirs(); // the file store of the test settings, a folder that exists
        String statistic = ok(admin.send("GET", "rest/signatureportal/v1/SPStatistic", null, "text/html")).body();
        // Quoted strings are stripped first, so a percent sign inside an attribute value does not
        // count. Any %word% left in the remaining text is an unfilled template placeholder and
        // fails the check.
        assertTrue(statistic.contains("<span id=\"numOfAllPortfolios\">") && !statistic.replaceAll("\"[^\"]*\"", "").matches("(?s).*%\\w+%.*"), statistic);
    }

    @Test
    void thePortalStatisticIsRefusedWithoutItsRight() throws Exception {
        // Only the portal option is licensed, not the statistic process right, so the request must
        // be refused with 403.
        TestServer.Session admin = admin("signaturePortal");
        new java.io.File("target/document-store").mkdirs();
        assertEquals(403, admin.get("rest/signatureportal/v1/SPStatistic").statusCode());
    }

    @Test
    void theFidoSettingsTakeThePostedUserVerification() throws Exception {
        String fido = "v2.FIDOSettings.";
        TestServer.Session admin = admin(fido + "getFidoSettings", fido + "updateFidoSettings");
        // the settings form posts the codes of its choices; the settings show the requirement's word
        ok(admin.post("rest/v2/FIDOSettings", Map.of("userVerification", "4", "attConveyancePref", "2")));
        assertEquals("discouraged", TestServer.field(ok(admin.get("rest/v2/FIDOSettings")), "userVerification"));
    }

    @Test
    void aSamlIdentityProviderWhoseOnlyAttributeSourceIsTheClaimsIsCreatedWithoutADirectory() throws Exception {
        String idp = "v1.SamlIdentityProvider.";
        TestServer.Session admin = admin(idp + "createSamlIdentityProvider", idp + "getSamlIdentityProviderDetails");
        String id = id(ok(admin.postJson("rest/v1/SamlIdentityProvider", "{\"nameSAML\":\"Claims\",\"ssoServiceUrl\":\"https://claims.example.org/sso\","
                + "\"metadataUrl\":\"https://claims.example.org/metadata\",\"nameIdPolicy\":\"email\",\"active\":\"true\",\"autoGroupSAML\":[],\"attrsource\":[\"claims\"]}")));
        String details = ok(admin.get("rest/v1/SamlIdentityProvider/" + id)).body();
        // With claims as the only attribute source, no directory is linked and the details show
        // attrsource as an empty object.
        assertTrue(details.matches("(?s).*\"attrsource\":\\{\\s*\\}.*"), details);
    }

    @Test
    void anOidcIdentityProviderIsCreatedWithoutAnAutoGroup() throws Exception {
        TestServer.Session admin = admin("oidcIdp", "v1.OidcIdentityProvider.createOidcIdentityProvider", "v1.OidcIdentityProvider.updateOidcIdentityProvider",
                "v1.OidcIdentityProvider.getOidcIdentityProviderDetails");
        // the dialog leaves the auto group field out when no group is chosen
        Map<String, String> fields = new java.util.HashMap<>(Map.of("name", "Plain", "authorizationUrl",
                "https://login.example.org/authorize", "tokenUrl", "https://login.example.org/token", "clientId", "server",
                "clientSecret", "server-secret", "redirectUri", "https://server.example.org/cb", "active", "true"));
        HttpResponse<String> created = ok(admin.post("rest/v1/OidcIdentityProvider", fields));
        assertTrue(created.body().contains("\"idptype\":\"OIDC\""), created.body());
        // and is saved again with the auto group box ticked but no group chosen
        fields.remove("active");
        fields.put("autoGroupBox", "true");
        // The update posts to the id taken from the create answer; only the 200 status is checked.
        ok(admin.post("rest/v1/OidcIdentityProvider/" + id(created), fields));
    }

    @Test
    void anOidcClientsUpdateLeavesTheOtherClientsAsTheyWere() throws Exception {
        String client = "v1.OidcClient.";
        TestServer.Session admin = admin("oidcIdp", client + "createOidcClient", client + "updateOidcClient", client + "getOidcClientDetails");
        String first = id(ok(admin.post("rest/v1/OidcClient", Map.of("clientid", "first", "redirecturi", "https://first.example/cb", "secret", "first-secret"))));
        String second = id(ok(admin.post("rest/v1/OidcClient", Map.of("clientid", "second", "redirecturi", "https://second.example/cb", "secret", "second-secret"))));
        // Only the first client changes, getting a new redirect URI and a login description. The
        // second client is then read back to prove its id and URI are untouched.
        ok(admin.post("rest/v1/OidcClient/" + first, Map.of("clientid", "first", "redirecturi", "https://first.example/new", "secret", "first-secret",
                "logindescription", "First")));
        assertTrue(ok(admin.get("rest/v1/OidcClient/" + first)).body().contains("\"redirecturi\":\"https://first.example/new\""));
        String other = ok(admin.get("rest/v1/OidcClient/" + second)).body();
        assertTrue(other.contains("\"clientid\":\"second\"") && other.contains("\"redirecturi\":\"https://second.example/cb\""), other);
    }

    /** The process of a schedule: its class takes the context and a session, its method the schedule and the connection. */
    public static class NoOpProcess {
        /**
         * Both bodies are empty, so the test depends only on the run being logged, not on any work
         * the process does.
         */
        public NoOpProcess(AppContext context, SecAppServerThread session) {
        }

        public void run(welroren.bo.Schedule schedule, java.sql.Connection connection) {
        }
    }

    @Test
    void aScheduleWithoutPeriodsKeepsTheLogOfItsRun() throws Exception {
        // getName of a nested class uses a dollar sign, so this reads
        // seltato.AdminJobs3Test$NoOpProcess.run. The licence right below is that string with
        // process. in front.
        String process = NoOpProcess.class.getName() + ".run";
        TestServer.Session admin = admin();
        // The right to run a server schedule and the right to run the no-op method itself are both
        // licensed.
        TestServer.licence("process.welroren.secsignid.rest.v1.Schedule.runServerSchedule", "process." + process);
        AppContext context = TestServer.start();
        welroren.bo.Schedule schedule = new welroren.bo.Schedule();
        schedule.setName("NoOp");
        schedule.setDescription("No operation");
        schedule.setProcessMethod(process);
        welroren.bo.ScheduleLog log = new welroren.bo.ScheduleLog();
        java.sql.Connection connection = context.openConnection();
        try {
            // The schedule is inserted directly, with no periods, and committed so that the
            // server's own connection sees it before the run request.
            new ServerScheduleBl(context, null).insert(schedule, connection);
            context.commit(connection);
            ok(admin.post("rest/v1/Schedule/" + schedule.getId(), Map.of("op", "run")));
            log.setScheduleId(schedule.getId());
            // A log example holding only the schedule id matches every log row of that schedule;
            // at least one must exist after the run.
            assertFalse(new ScheduleLogDao(context, null).findByExample(log, connection).isEmpty());
        } finally {
            context.closeConnection(connection);
        }
    }
}
