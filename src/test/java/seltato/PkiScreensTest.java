/*
 * Opens the PKI admin pages as HTML after creating their data over REST, and checks that each page
 * shows the created entries by id and name. screen fetches a page through PortalPagesTest.page,
 * keeps the part from the message div to the footer and fails on any %name% placeholder left in
 * it. id reads a numeric id out of a create answer. Each test opens its own admin session and
 * passes the process names it calls to TestServer.licence or PkiJobsTest.licenceWithTrustCentre.
 * Where certificates are used, PkiJobsTest.trustTestCa runs before the imports. Later steps reuse
 * ids returned by earlier creates, so the order of calls inside a test matters.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The admin screens of the PKI (certificate profiles, OCSP certificates, trust centres, soft sign
 * units, smartcard profiles, certificate service managers) opened as a browser opens them, with
 * the data the administrator created over REST.
 */
class PkiScreensTest {

    /**
     * Common prefix of the process names handed to the licence helpers; each test appends
     * interface and method, e.g. REST + "v1.CertProfile." + "createCertProfile".
     */
    private static final String REST = "process.welroren.secsignid.rest.";

    /** The screen of the path: answered 200, its content without a placeholder left unfilled. */
    private static String screen(TestServer.Session admin, String path) throws Exception {
        HttpResponse<String> page = PortalPagesTest.page(admin, path);
        assertEquals(200, page.statusCode(), path + ": " + page.body());
        // Only the region from the message div up to the footer is checked, so the page header and
        // footer are not searched for placeholders. If either marker is missing, indexOf gives -1
        // and substring throws, which fails the test.
        String content = page.body().substring(page.body().indexOf("<div id=\"message\">"), page.body().indexOf("<footer"));
        // A placeholder is a percent sign, a letter, then letters, digits, '_', '.' or '-', and a
        // closing percent sign. For example, %name% matches, while %1% does not because it starts
        // with a digit.
        Matcher placeholder = Pattern.compile("%[A-Za-z][A-Za-z0-9_.-]*%").matcher(content);
        if (placeholder.find()) {
            fail(path + " leaves " + placeholder.group() + " in " + content);
        }
        return content;
    }

    private static String id(HttpResponse<String> created, String name) {
        // The status is checked first, so a failed create reports its body rather than a missing
        // id.
        assertEquals(200, created.statusCode(), created.body());
        // Matches the quoted name, a colon with optional spaces, and an optional quote before the
        // digits. Both "certprofileid":17 and "certprofileid": "17" give 17, and only the first
        // occurrence counts.
        Matcher id = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(\\d+)").matcher(created.body());
        assertTrue(id.find(), created.body());
        return id.group(1);
    }

    @Test
    void certificateProfileScreensShowTheProfileAndTheCreateDialog() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String profiles = REST + "v1.CertProfile.";
        TestServer.licence(profiles + "createCertProfile", profiles + "getCertProfileList", profiles + "getCertProfileDetails");
        String profile = id(admin.post("rest/v1/CertProfile", Map.of("profilename", "ViewSigners", "rsakeybits", "3072", "validdays", "90")),
                "certprofileid");

        String list = screen(admin, "rest/v1/CertProfile");
        // The list page carries the create dialog, whose form posts to the same path as the REST
        // create above.
        assertTrue(list.contains("<form id=\"certprofile-dialog\" method=\"post\" action=\"/rest/v1/CertProfile\">"), list);
        assertTrue(list.contains("<input name=\"profilename\">"), list);
        // the list shows each profile, keyed by its id, in its own copy of the details pattern
        assertTrue(list.contains("<div id=\"certprofile-details\" data-id=\"" + profile + "\">\n<span id=\"profilename\">ViewSigners</span>"), list);
        // The same path fetched through admin.get answers as an object keyed by the profile id.
        assertTrue(admin.get("rest/v1/CertProfile").body().contains("\"" + profile + "\":{"), "the JSON list stays keyed by id");

        String details = screen(admin, "rest/v1/CertProfile/" + profile);
        assertTrue(details.contains("<span id=\"profilename\">ViewSigners</span>"), details);
        assertTrue(details.contains("<span id=\"rsakeybits\">3072</span>"), details);
        // The details page's form posts back to the profile's own path.
        assertTrue(details.contains("action=\"/rest/v1/CertProfile/" + profile + "\""), details);
    }

    @Test
    void ocspCertificateScreensListTheImportedCertificatesAndShowTheirDetails() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String cert = REST + "certocsp.v1.Cert.";
        PkiJobsTest.licenceWithTrustCentre(cert + "importCert", cert + "getCertOcspList", cert + "getCertOcspDetails");
        // The imports below rely on the test CA, so trustTestCa runs before any certificate file
        // is posted.
        PkiJobsTest.trustTestCa(admin);
        // The CA certificate goes first, then the user's certificate and its OCSP answer; all
        // three are sent to one import path in the cert file field.
        for (String file : new String[] { "ca.pem", "alice.pem", "alice.ocsp" }) {
            assertEquals(200, admin.postFile("rest/certocsp/v1/Cert", Map.of(), "cert", PkiJobsTest.resource(file)).statusCode(), file);
        }

        String list = screen(admin, "rest/certocsp/v1/Cert");
        // The link id ends in -4097, the same number shown in the next cell, and the row ends with
        // the issuer's name. The captured id opens the details page below.
        Matcher alice = Pattern.compile("<a href=\"/rest/certocsp/v1/Cert/(\\d+-4097)\">alice</a></td><td>4097</td><td>Test Root CA</td>").matcher(list);
        assertTrue(alice.find(), list);
        assertTrue(list.contains(">Test Root CA</a></td><td>4096</td>"), list); // the root names its trust centre too

        String details = screen(admin, "rest/certocsp/v1/Cert/" + alice.group(1));
        assertTrue(details.contains("<span id=\"CertSubj\">alice</span>"), details);
        assertTrue(details.contains("<span id=\"CertValidNotAfter\">2099-12-31T00:00:00+0000</span>"), details);
        assertTrue(details.contains("<span id=\"isCrtKUNonRep\">true</span>"), details); // as the import read it from the certificate
        // The OCSP answer is shown as preformatted text, and it includes serialNumber = 4097, the
        // number in the link id above.
        assertTrue(details.contains("<pre id=\"ocspresp\">") && details.contains("serialNumber = 4097"), details);
    }

    @Test
    void trustCentreAndSoftSignUnitScreensShowTheirEntries() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String units = REST + "v1.SoftSignUnit.";
        PkiJobsTest.licenceWithTrustCentre(units + "uploadSoftSignUnit", units + "getSoftSignUnitList", units + "getCompleteSoftSignUnitList",
                units + "getSoftSignUnitDetails");
        PkiJobsTest.trustTestCa(admin);

        String centres = screen(admin, "rest/v1/TrustCenter");
        // Only a checked, linked entry named Test Root CA matches, and the group captures its
        // numeric id for the details page.
        Matcher centre = Pattern.compile("<input type=\"checkbox\" checked></td><td><a href=\"/rest/v1/TrustCenter/(\\d+)\">Test Root CA</a>").matcher(centres);
        assertTrue(centre.find(), centres);
        String details = screen(admin, "rest/v1/TrustCenter/" + centre.group(1));
        assertTrue(details.contains("<span id=\"name\">Test Root CA</span>"), details);
        assertTrue(details.contains("<td>D00778C61224790B59F98CCD06D35649439BEC31</td>"), details); // the CA certificate's fingerprint

        // The PKCS#12 file is uploaded with its PIN as a form field; id reads softsignunitid from
        // the answer.
        String unit = id(admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", PkiJobsTest.resource("alice.p12")),
                "softsignunitid");
        String list = screen(admin, "rest/v1/SoftSignUnit");
        assertTrue(list.contains("<a href=\"/rest/v1/SoftSignUnit/" + unit + "\">CN=alice</a>"), list);
        String unitDetails = screen(admin, "rest/v1/SoftSignUnit/" + unit);
        assertTrue(unitDetails.contains("<span id=\"subjectname\">CN=alice</span>"), unitDetails);
        // data-hascertificate true shows that the details list the unit's certificate.
        assertTrue(unitDetails.contains("<div id=\"certificates\" data-hascertificate=\"true\">"), unitDetails);
    }

    @Test
    void aMappingUpdatedWithOnlyNewLabelsAnswersWithItsDetails() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String cards = REST + "v1.SmartcardProfile.";
        PkiJobsTest.licenceWithTrustCentre(cards + "createSmartcardProfile", cards + "updateSmartcardProfile", cards + "getSmartcardProfileDetails",
                REST + "v1.CertProfile.createCertProfile");
        PkiJobsTest.trustTestCa(admin);

        String profile = id(admin.post("rest/v1/SmartcardProfile", Map.of("profilename", "Guest cards", "tokenlabel", "GUEST", "userpinlen", "6")),
                "smartcardprofileid");
        String certProfile = id(admin.post("rest/v1/CertProfile", Map.of("profilename", "Guest signers", "rsakeybits", "3072", "validdays", "90")), "certprofileid");
        // The mapping between smartcard profile and certificate profile is first created by PUT to
        // the collection path, with both ids and both labels in the body.
        assertEquals(200, admin.send("PUT", "rest/v1/SmartcardCertProfileMapping", "{\"smartcardprofileid\":" + profile + ",\"certprofileid\":"
                + certProfile + ",\"keylabel\":\"SIGKEY\",\"certlabel\":\"SIGCERT\"}").statusCode());
        // the mapping named by the path, with only its labels in the body
        HttpResponse<String> updated = admin.send("PUT", "rest/v1/SmartcardCertProfileMapping/" + profile + "/" + certProfile,
                "{\"keylabel\":\"AUTHKEY\",\"certlabel\":\"AUTHCERT\"}");
        // The answer to the update carries the mapping's details, shown by the new key label
        // AUTHKEY in its body.
        assertEquals(200, updated.statusCode(), updated.body());
        assertTrue(updated.body().contains("AUTHKEY"), updated.body());
    }

    @Test
    void smartcardProfileAndCertificateServiceManagerScreensShowTheirEntries() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String cards = REST + "v1.SmartcardProfile.";
        String managers = REST + "v1.CertificateServiceManager.";
        String units = REST + "v1.SoftSignUnit.";
        String offices = REST + "v1.RegistrationAuthority.";
        PkiJobsTest.licenceWithTrustCentre(cards + "createSmartcardProfile", cards + "getAllSmartcardProfileList", cards + "getSmartcardProfileDetails",
                managers + "createCertificateServiceManager", managers + "getCertificateServiceManagerList",
                managers + "getCertificateServiceManagerDetails", units + "uploadSoftSignUnit", REST + "v1.CertProfile.createCertProfile",
                REST + "v1.GenericUserGroup.getGenericUserGroupList", offices + "createRegistrationAuthority", offices + "updateRegistrationAuthority",
                offices + "getRegistrationAuthorityList", offices + "getRegistrationAuthorityDetails");
        PkiJobsTest.trustTestCa(admin);

        String profile = id(admin.post("rest/v1/SmartcardProfile", Map.of("profilename", "Staff cards", "tokenlabel", "STAFF", "userpinlen", "6")),
                "smartcardprofileid");
        String certProfile = id(admin.post("rest/v1/CertProfile", Map.of("profilename", "Card signers", "rsakeybits", "3072", "validdays", "90")), "certprofileid");
        assertEquals(200, admin.send("PUT", "rest/v1/SmartcardCertProfileMapping", "{\"smartcardprofileid\":" + profile + ",\"certprofileid\":"
                + certProfile + ",\"keylabel\":\"SIGKEY\",\"certlabel\":\"SIGCERT\"}").statusCode());
        String list = screen(admin, "rest/v1/SmartcardProfile");
        assertTrue(list.contains("<form id=\"smartcardprofile-dialog\" method=\"post\" action=\"/rest/v1/SmartcardProfile\">"), list);
        // Only the start of the base URL is compared, so the server's port is left out of the
        // match.
        assertTrue(list.contains("<div id=\"smartcard-dialog-init\" data-baseurl=\"http://localhost:"), list);
        assertTrue(list.contains("<div id=\"smartcardprofile-details\" data-id=\"" + profile + "\" data-active=\"1\">\n<span id=\"profilename\">Staff cards</span>"),
                list);
        String details = screen(admin, "rest/v1/SmartcardProfile/" + profile);
        assertTrue(details.contains("<span id=\"profilename\">Staff cards</span>"), details);
        // the certificate profiles of the smartcard profile, with their names, key and certificate labels
        assertTrue(details.contains("<div id=\"smartcard-certprofile\" data-certprofileid=\"" + certProfile + "\">\n<span id=\"certprofilename\">Card signers</span>"),
                details);
        assertTrue(details.contains("<span id=\"keylabel\">SIGKEY</span>\n<span id=\"certlabel\">SIGCERT</span>"), details);

        // a registration authority: its smartcard profiles, none (no placeholder left) and then the one assigned
        Matcher sysAdmin = Pattern.compile("\"id\":(\\d+),\\s*\"genusergroupname\":\"SysAdmin\"").matcher(admin.get("rest/v1/GenericUserGroup").body());
        assertTrue(sysAdmin.find());
        String office = id(admin.postJson("rest/v1/RegistrationAuthority", "{\"name\":\"Screens office\",\"adminusergroupid\":" + sysAdmin.group(1) + "}"),
                "registauthid");
        assertTrue(screen(admin, "rest/v1/RegistrationAuthority").contains("<div id=\"registauth-details\" data-id=\"" + office
                + "\" data-active=\"1\">\n<span id=\"name\">Screens office</span>"));
        // Before any assignment, the authority's details show no short smartcard profile entry.
        assertFalse(screen(admin, "rest/v1/RegistrationAuthority/" + office).contains("<div id=\"smartcardprofile-short\""));
        // Assignments post to the authority's own path, with the update key naming which list the
        // id array is for.
        assertEquals(200, admin.postJson("rest/v1/RegistrationAuthority/" + office, "{\"update\":\"smartcardprofiles\",\"smartcardprofileids\":["
                + profile + "]}").statusCode());
        String officeDetails = screen(admin, "rest/v1/RegistrationAuthority/" + office);
        assertTrue(officeDetails.contains("<a href=\"/rest/v1/SmartcardProfile/" + profile + "\">Staff cards</a>"), officeDetails);
        // and the certificate profile it is given
        assertEquals(200, admin.postJson("rest/v1/RegistrationAuthority/" + office, "{\"update\":\"certprofiles\",\"certprofileids\":["
                + certProfile + "]}").statusCode());
        assertTrue(screen(admin, "rest/v1/RegistrationAuthority/" + office).contains("<a href=\"/rest/v1/CertProfile/" + certProfile + "\">Card signers</a>"));

        String unit = id(admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", PkiJobsTest.resource("alice.p12")),
                "softsignunitid");
        // The manager is tied to the uploaded sign unit through select-signunit and the unit's id.
        // Its own id is not read from this answer but from the link on the list page below.
        assertEquals(200, admin.post("rest/v1/CertificateServiceManager", Map.of("certservicemgrtypeid", "1", "url", "https://csm.example.org/api",
                "certproductname", "Staff certificates", "select-signunit", "true", "signunit", unit)).statusCode());
        String managerList = screen(admin, "rest/v1/CertificateServiceManager");
        Matcher manager = Pattern.compile("<a href=\"/rest/v1/CertificateServiceManager/(\\d+)\">Staff certificates</a>").matcher(managerList);
        assertTrue(manager.find(), managerList);
        String managerDetails = screen(admin, "rest/v1/CertificateServiceManager/" + manager.group(1));
        assertTrue(managerDetails.contains("<span id=\"url\">https://csm.example.org/api</span>"), managerDetails);
    }

    @Test
    void remoteSignatureScreensShowTheHistoryWithItsSettingsAndTheProviders() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("remoteSignature", REST + "v1.RemoteSignatureHistory.getRemoteSignatureHistory",
                REST + "v1.RemoteSignatureProvider.getRemoteSignatureProviderList", REST + "v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
                REST + "v1.SecSignId.getUserDetails");
        String history = screen(admin, "rest/v1/RemoteSignatureHistory");
        // The history page points its data-url at the same REST path and carries the history
        // settings form.
        assertTrue(history.contains("<div id=\"signature_history\" data-url=\"/rest/v1/RemoteSignatureHistory\""), history);
        assertTrue(history.contains("data-enableremsighstry=\"true\""), history); // the organisation's history settings
        assertTrue(history.contains("<form id=\"signatureconfig-remsighistoryconf\" method=\"post\" action=\"/rest/v1/RemoteSignatureHistoryConfiguration\">"),
                history);
        String providers = screen(admin, "rest/v1/RemoteSignatureProvider");
        assertTrue(providers.contains("<form id=\"remote-signature-provider-create\" method=\"post\" action=\"/rest/v1/RemoteSignatureProvider\">"),
                providers);

        // the administrator's own account at the provider sign-me, listed with its provider and user
        Matcher user = Pattern.compile("\"secsignid\":\\{[^}]*\"useridid\":(\\d+)").matcher(admin.get("rest/v1/SecSignId/" + TestServer.ADMIN).body());
        assertTrue(user.find());
        // The account is created for that user with provider type id 1. The accounts page then
        // shows provider name, the given provider user name and the administrator's name together.
        assertEquals(200, admin.post("rest/v1/RemoteSignatureAccount", Map.of("useridid", user.group(1), "remsigprovtypeid", "1",
                "remsigprovusername", "screens.remote")).statusCode());
        String accounts = screen(admin, "rest/v1/RemoteSignatureAccount");
        assertTrue(accounts.contains("<span id=\"remsigprovidername\">sign-me</span>\n<span id=\"remsigprovusername\">screens.remote</span>\n"
                + "<span id=\"secsignidusername\">" + TestServer.ADMIN + "</span>"), accounts);
    }

    @Test
    void timeStampQuotasOfAUserShowOnItsScreen() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota");
        // The quota is set through query parameters with an empty body.
        assertEquals(200, admin.send("PUT", "rest/v1/TimestampQuota/" + TestServer.ADMIN + "?action=putquota&numtimestamps=7", null).statusCode());
        String quotas = screen(admin, "rest/v1/TimestampQuota/" + TestServer.ADMIN);
        // Right after setting, both the count and the remaining number read 7.
        assertTrue(quotas.contains("<span id=\"numtimestamps\">7</span>\n<span id=\"remainingtimestamps\">7</span>"), quotas);
    }
}
