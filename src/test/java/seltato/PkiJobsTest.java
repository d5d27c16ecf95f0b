/*
 * End-to-end tests of the PKI features of the running test server. They reach it through the REST
 * interface with an administrator session, through the SecPKI client in SOAP or default format,
 * and through the raw OCSP, time stamp and SOAP ports. Shared steps live in helpers: resource and
 * der load the test PKI files, licenceWithTrustCentre and licenceTrustCentreRequests name the
 * processes a test may call, and trustTestCa makes the test CA trusted. compare, importCerts,
 * verify, soap and askResponder each wrap a single request. PkiJobs2Test reuses the
 * package-private helpers.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * The PKI jobs as an administrator and the program's SecPKI client run them on the started server,
 * on a CA and keys that openssl made.
 */
class PkiJobsTest {

    /**
     * Loads a file from /pki/ on the test classpath. A missing name makes getResourceAsStream
     * return null, so readAllBytes fails with a NullPointerException.
     */
    static byte[] resource(String name) throws Exception {
        try (InputStream in = PkiJobsTest.class.getResourceAsStream("/pki/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Checks trust in both directions. A stored detached CMS signature verifies over the text it
     * signed and fails over a one-digit change, and a new signature made with the PKCS#12 soft key
     * also verifies.
     */
    @Test
    void caTrustedThroughTheTrustCentreLetsACmsSignatureVerifyOverSoapAndATamperedOneFail() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secappserver.pki.PKIUserSecAppServer.reqSign=notifyCA,active",
                "process.welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature=notifyCA,active");

        trustTestCa(admin);

        // The property pair sets the client's data format to soap for these requests.
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()),
                "welroren.secappserver.dataformat", "soap");
        byte[] document = "Contract of 12 December".getBytes(StandardCharsets.UTF_8);
        byte[] signature = resource("contract.p7s");

        DocumentSigCheckResult valid = verify(client, document, signature).getDocumentSigCheckResult()[0];
        assertTrue(valid.isValid(), java.util.Arrays.toString(valid.getCheckMessages()));
        assertFalse(verify(client, "Contract of 13 December".getBytes(StandardCharsets.UTF_8), signature).getDocumentSigCheckResult()[0].isValid());

        SignRequest signRequest = new SignRequest();
        DocumentSig toSign = new DocumentSig();
        toSign.setDocument(document);
        signRequest.setDocumentSigs(new DocumentSig[] { toSign });
        signRequest.setSoftKey(resource("alice.p12"));
        signRequest.setSoftKeyPassword("alice-pin");
        // The key travels in the request as PKCS#12 bytes with its password; unlike the sign unit
        // test below, no sign unit id is set.
        ExtendedResponse signed = client.sign(signRequest);
        assertEquals(0, signed.getStatusCode(), signed.getStatusMsg());
        DocumentSigCheckResult ownSignature = verify(client, document, signed.getDocumentSigs()[0].getSignature()).getDocumentSigCheckResult()[0];
        assertTrue(ownSignature.isValid(), java.util.Arrays.toString(ownSignature.getCheckMessages()));
    }

    /** Licenses the trust centre's processes and the given ones. */
    static void licenceWithTrustCentre(String... processes) {
        // The three TrustCenter REST processes are always added first, so trustTestCa works even
        // when a caller passes no processes; with none, the licence holds just these three.
        String tc = "process.welroren.secsignid.rest.v1.TrustCenter.";
        List<String> all = new ArrayList<>(List.of(tc + "getTrustCenterDetails", tc + "getTrustCenterList", tc + "updateTrustCenter"));
        all.addAll(List.of(processes));
        TestServer.licence(all.toArray(new String[0]));
    }

    /** Trusts the test CA through the trust centre (the licence must name the trust centre's processes). */
    static void trustTestCa(TestServer.Session admin) throws Exception {
        // The CA is uploaded only when no entry other than 600 exists, so repeated calls add no
        // second entry. The id is looked up again afterwards because the upload answer is not read
        // for it.
        String ca = testCaId(admin);
        if (ca == null) {
            assertEquals(200, admin.postFile("rest/v1/TrustCenter", Map.of(), "cert_stack_pkcs7", resource("ca.p7b")).statusCode());
            ca = testCaId(admin);
            assertTrue(ca != null);
        }
        // After status is assigned 1, the details must show both a SHA-1 fingerprint and trusted
        // true.
        assertEquals(200, admin.post("rest/v1/TrustCenter/" + ca, Map.of("update", "status", "assign", "1")).statusCode());
        HttpResponse<String> details = admin.get("rest/v1/TrustCenter/" + ca);
        assertEquals(200, details.statusCode(), details.body());
        assertTrue(details.body().contains("sha1-fingerprint") && details.body().contains("\"trusted\":true"), details.body());
    }

    /** The trust centre entry of the test CA: the organisation's CA other than the SAML root CA (600) that SAML adds, or null. */
    private static String testCaId(TestServer.Session admin) throws Exception {
        // Returns the first key of the trust centre list that is not 600. With several candidates,
        // the key order of the parsed object decides which one comes first; an empty list gives
        // null.
        for (String id : JsonParser.parse(admin.get("rest/v1/TrustCenter").body()).keySet()) {
            if (!id.equals("600")) {
                return id;
            }
        }
        return null;
    }

    /**
     * Loads the CA, two end-entity certificates and their OCSP responses, then asks the responder
     * about each: one must come back good, the other revoked.
     */
    @Test
    void ocspResponsesImportedThroughRestAreAnsweredGoodAndRevokedByTheResponder() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secsignid.rest.certocsp.v1.Cert.importCert");
        trustTestCa(admin);
        for (String file : new String[] { "ca.pem", "alice.pem", "bob.pem", "alice.ocsp", "bob.ocsp" }) {
            HttpResponse<String> imported = admin.postFile("rest/certocsp/v1/Cert", Map.of(), "cert", resource(file));
            assertEquals(200, imported.statusCode(), file + ": " + imported.body());
            // A 200 is not enough: the body must also report zero certificates in error for each
            // file.
            assertTrue(imported.body().contains("\"numberOfCertsError\":0"), file + ": " + imported.body());
        }
        assertEquals(SingleResp.STATUS_GOOD, askResponder("alice-ocsp.req").getStatusCode());
        SingleResp bob = askResponder("bob-ocsp.req");
        assertEquals(SingleResp.STATUS_REVOKED, bob.getStatusCode());
        assertEquals(Integer.valueOf(1), bob.getRevocationReason()); // keyCompromise
    }

    @Test
    void crlGeneratedWithTheUploadedCaKeyIsSignedByTheCa() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secsignid.rest.certocsp.v1.CRL.createCRL");
        trustTestCa(admin);
        // The update times are sent as day.month.year time strings and the serial number as
        // crlsernum; the CA's PKCS#12 key and password sign the list.
        HttpResponse<byte[]> answer = admin.postFileForBytes("rest/certocsp/v1/CRL", Map.of("crl_this_update", "01.12.2026 00:00:00",
                "crl_next_update", "01.01.2027 00:00:00", "hash_alg", "SHA-256", "crlsernum", "7", "crlsoftkeypwd", "ca-pin"),
                "crlsoftkeypkcs12", resource("ca.p12"));
        assertEquals(200, answer.statusCode(), new String(answer.body(), StandardCharsets.UTF_8));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(answer.body()));
        X509Certificate ca = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(resource("ca.pem")));
        // verify throws if the CRL signature does not match the CA's public key, which fails the
        // test. The issuer and the RSASSA-PSS algorithm name are checked next.
        crl.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
        assertEquals("RSASSA-PSS", crl.getSigAlgName());
    }

    @Test
    void csrSignedIntoACertificateUnderAProfileByTheCaKey() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secsignid.rest.v1.CertProfile.createCertProfile",
                "process.welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit");
        trustTestCa(admin);
        // The profile asks for 2048-bit RSA, 30 days of validity, use with soft keys, and the
        // digitalSignature and nonRepudiation key usages.
        HttpResponse<String> profile = admin.post("rest/v1/CertProfile", Map.of("profilename", "Signers", "rsakeybits", "2048",
                "validdays", "30", "allowforsoftkeys", "true", "csruploadsel", "2", "ku_digsig", "true", "ku_nonrep", "true"));
        assertEquals(200, profile.statusCode(), profile.body());
        // The body is lower-cased and the id may be quoted or not, so both "certProfileId": "17"
        // and "certprofileid":17 give 17.
        Matcher profileId = Pattern.compile("\"certprofileid\"\\s*:\\s*\"?(\\d+)").matcher(profile.body().toLowerCase());
        assertTrue(profileId.find(), profile.body());

        // The CSR is sent as ASCII PEM text and the CA's PKCS#12 key as the root_softkeypkcs12
        // part, with its password as root_pwd.
        HttpResponse<String> issued = admin.postFile("rest/v1/SoftSignUnit", Map.of("csr_pem", new String(resource("alice.csr"), StandardCharsets.US_ASCII),
                "cert_profile", profileId.group(1), "root_pwd", "ca-pin", "insert_softsignunit_into_database", "false"),
                "root_softkeypkcs12", resource("ca.p12"));
        assertEquals(200, issued.statusCode(), issued.body());
        // The PKCS#7 bundle arrives as Base64 inside a JSON string, where line breaks appear as
        // the two characters backslash-n or backslash-r. These are stripped before MIME decoding.
        Matcher p7b = Pattern.compile("\"p7bfile\"\\s*:\\s*\"([^\"]+)\"").matcher(issued.body());
        assertTrue(p7b.find(), issued.body());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate ca = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(resource("ca.pem")));
        // The first certificate in the bundle is taken as the issued one.
        X509Certificate alice = (X509Certificate) factory.generateCertificates(new ByteArrayInputStream(
                Base64.getMimeDecoder().decode(p7b.group(1).replace("\\n", "").replace("\\r", "")))).iterator().next();
        alice.verify(ca.getPublicKey());
        assertEquals("CN=alice", alice.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), alice.getIssuerX500Principal());
        X509Certificate fromOpenssl = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(resource("alice.pem")));
        // The issued public key must equal the one in the openssl certificate resource, so the
        // CSR's key was carried over unchanged.
        assertEquals(fromOpenssl.getPublicKey(), alice.getPublicKey());
        // getKeyUsage index 0 is digitalSignature and index 1 is nonRepudiation, the two usages
        // the profile set.
        assertTrue(alice.getKeyUsage()[0] && alice.getKeyUsage()[1]);
        // 31L keeps the product a long: 31 × 24 × 3600 × 1000 is 2,678,400,000 ms, more than an
        // int can hold. Thirty-one days leaves a day of slack over the 30-day profile.
        assertTrue(alice.getNotAfter().getTime() - alice.getNotBefore().getTime() <= 31L * 24 * 3600 * 1000);
    }

    @Test
    void softSignUnitUploadedOverRestIsListedAndSealsADocumentThatVerifies() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
                "process.welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
                "process.welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
                "process.welroren.secappserver.pki.PKIUserSecAppServer.reqSign=notifyCA,active",
                "process.welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature=notifyCA,active");
        trustTestCa(admin);
        // The PKCS#12 file is sent as the cert part and its PIN as a form field; the new unit's id
        // is then read from softsignunitid, quoted or not.
        HttpResponse<String> created = admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", resource("alice.p12"));
        assertEquals(200, created.statusCode(), created.body());
        Matcher unitId = Pattern.compile("\"softsignunitid\"\\s*:\\s*\"?(\\d+)").matcher(created.body());
        assertTrue(unitId.find(), created.body());
        // a new login of its owner keeps the unit, whose certificate is his, active
        TestServer.Session owner = new TestServer.Session();
        // Logging in takes two steps: LoginStart names the next URL in its sendredirect field, and
        // the password is posted to that URL.
        String next = TestServer.field(owner.post("rest/login/v1/LoginStart", Map.of("username", TestServer.ADMIN)), "sendredirect");
        assertEquals(200, owner.post(next, Map.of("password", TestServer.ADMIN_PASSWORD)).statusCode());
        // Every live thread of type DashboardLoginThread is joined, so the list is read only after
        // those threads have finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DashboardLoginThread) {
                thread.join();
            }
        }
        HttpResponse<String> list = admin.get("rest/v1/SoftSignUnit");
        assertEquals(200, list.statusCode(), list.body());
        // The pattern requires the unit's id as a key whose flat object, with no nested braces,
        // holds active 1 followed by a comma or a closing brace, so values such as 10 do not
        // match.
        assertTrue(Pattern.compile("\"" + unitId.group(1) + "\"\\s*:\\s*\\{[^{}]*\"active\"\\s*:\\s*1[,}]").matcher(list.body()).find(), list.body());
        assertTrue(list.body().contains("CN=alice"), list.body()); // the subject of the unit's certificate

        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()),
                "welroren.secappserver.dataformat", "soap");
        byte[] document = "Order of 14 December".getBytes(StandardCharsets.UTF_8);
        SignRequest signRequest = new SignRequest();
        DocumentSig toSign = new DocumentSig();
        toSign.setDocument(document);
        signRequest.setDocumentSigs(new DocumentSig[] { toSign });
        // Only the sign unit id is given, no soft key, so the signature must come from the
        // uploaded unit.
        signRequest.setSignUnitId(Long.valueOf(unitId.group(1)));
        ExtendedResponse signed = client.sign(signRequest);
        assertEquals(0, signed.getStatusCode(), signed.getStatusMsg());
        DocumentSigCheckResult result = verify(client, document, signed.getDocumentSigs()[0].getSignature()).getDocumentSigCheckResult()[0];
        assertTrue(result.isValid(), java.util.Arrays.toString(result.getCheckMessages()));
    }

    @Test
    void aDeactivatedSoftSignUnitShowsItsDeactivationByTheAdministrator() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String rest = "process.welroren.secsignid.rest.v1.SoftSignUnit.";
        licenceWithTrustCentre(rest + "uploadSoftSignUnit", rest + "updateSoftSignUnit", rest + "getSoftSignUnitDetails");
        trustTestCa(admin);
        Matcher unitId = Pattern.compile("\"softsignunitid\"\\s*:\\s*\"?(\\d+)")
                .matcher(admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", resource("alice.p12")).body());
        assertTrue(unitId.find());
        // Status 0 is sent for the unit; its details must then give the administrator's name as
        // triggersecsignid.
        assertEquals(200, admin.post("rest/v1/SoftSignUnit/" + unitId.group(1), Map.of("update", "status", "status", "0")).statusCode());
        HttpResponse<String> details = admin.get("rest/v1/SoftSignUnit/" + unitId.group(1));
        assertEquals(200, details.statusCode(), details.body());
        assertTrue(details.body().contains("\"triggersecsignid\":\"" + TestServer.ADMIN + "\""), details.body());
    }

    @Test
    void timeStampOfAUserWithAQuotaIsGrantedWithTheTsaCertificate() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        licenceWithTrustCentre("process.welroren.secsignid.rest.v1.PINAccount.createPINAccount",
                "process.welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota");
        trustTestCa(admin);
        HttpResponse<String> account = admin.post("rest/v1/PINAccount", Map.of("name", "stamper", "pin", "Stamp-2026-pin"));
        assertEquals(200, account.statusCode(), account.body());
        // A quota of five stamps is set on the new account with a PUT that has no body.
        HttpResponse<String> quota = admin.send("PUT", "rest/v1/TimestampQuota/stamper?action=putquota&numtimestamps=5", null);
        assertEquals(200, quota.statusCode(), quota.body());

        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("Minutes of 15 December".getBytes(StandardCharsets.UTF_8));
        BigInteger nonce = BigInteger.valueOf(4711);
        // The request carries the SHA-256 hash, its algorithm OID and nonce 4711, and the token
        // must return the hash and the nonce unchanged.
        byte[] request = new TimeStampRequest(hash, Asn1ObjectId.of(Asn1ObjectId.SHA256), nonce).getEncoded();
        HttpResponse<byte[]> answer;
        // The TSA listener on test.tsa.port is open only while the request runs;
        // try-with-resources closes it once the answer is read.
        try (StandInTsa tsa = new StandInTsa(TestServer.port("test.tsa.port"))) {
            answer = TestServer.client().send(HttpRequest.newBuilder(
                            URI.create("http://127.0.0.1:" + TestServer.port("secappserver.timestamp.port") + "/"))
                    .header("Content-Type", "application/timestamp-query")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("stamper:Stamp-2026-pin".getBytes(StandardCharsets.UTF_8)))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(request)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }
        assertEquals(200, answer.statusCode());
        TimeStampResponse2 response = new TimeStampResponse2(answer.body());
        assertEquals(0, response.getStatusCode(), response.getStatusString()); // granted
        assertEquals("Test TSA", response.getSignerCertificate().getSubjectCommonName());
        assertTrue(response.getCertificates().length >= 1);
        TstInfo info = response.getTimeStampToken().getTstInfo();
        assertTrue(java.util.Arrays.equals(hash, info.getMessageImprint()));
        assertEquals(nonce, info.getNonce());
        List<LogMessage> messages = new ArrayList<>();
        // The list is passed to verify and printed as the failure message.
        assertTrue(response.getTimeStampToken().verify(new java.util.Date(), messages), messages.toString());
    }

    @Test
    void soapSignerSignsWithTheSoftKeyOfTheSettingsAndVerifiesItsSignatureAndATamperedDocument() throws Exception {
        TestServer.start();
        String document = Base64.getEncoder().encodeToString("Contract of 16 December".getBytes(StandardCharsets.UTF_8));
        // The record holds one item with Base64 content. sign answers with a Signature element,
        // and the pattern captures its Base64 text.
        String record = "<SignatureRecord><item><Content>" + document + "</Content></item></SignatureRecord>";
        Matcher signature = Pattern.compile("<Signature>([^<]+)</Signature>").matcher(soap("sign", record));
        assertTrue(signature.find());
        // Status 3: the signature is intact, its signer (alice) is not under the CA list of the SOAP signer.
        assertTrue(soap("verify", record.replace("</item>", "<Signature>" + signature.group(1) + "</Signature></item>"))
                .contains("<ResultCode>3</ResultCode>"));
        String tampered = Base64.getEncoder().encodeToString("Contract of 17 December".getBytes(StandardCharsets.UTF_8));
        // Swapping in the Base64 of another text keeps the same signature but changes the signed
        // content, and code 2 is expected.
        assertTrue(soap("verify", record.replace(document, tampered).replace("</item>", "<Signature>" + signature.group(1) + "</Signature></item>"))
                .contains("<ResultCode>2</ResultCode>"));
        // The verification closed the sign units: the next signature searches them again.
        assertTrue(soap("sign", record).contains("<Signature>"));
    }

    @Test
    void cardAdministrationListenerPassesItsRequestsToTheRestInterface() throws Exception {
        TestServer.start();
        HttpResponse<String> answer = TestServer.client().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + TestServer.port("secappserver.rest.port") + "/rest/v1/CardReader")).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(401, answer.statusCode(), answer.body()); // the card reader resource, without a log-in
    }

    /**
     * Asks for a card reader id that the test never creates; the server must answer 404.
     */
    @Test
    void detailsOfACardReaderThatDoesNotExistAreNotFound() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.CardReader.getCardReaderDetails");
        HttpResponse<String> answer = admin.get("rest/v1/CardReader/999");
        assertEquals(404, answer.statusCode(), answer.body());
    }

    /**
     * Drives the trust centre requests of the SecPKI client. Applying a configuration creates the
     * centre in its id range, and a comparison lists the new CA certificate as primary. After the
     * import, the same comparison lists none.
     */
    @Test
    void certificateBatchOfTheAdminClientConfiguresItsTrustCentreAndImportsItsNewCaCertificate() throws Exception {
        TestServer.start();
        licenceTrustCentreRequests();
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));
        welroren.secpki.bo.TrustedCA batchCentre = new welroren.secpki.bo.TrustedCA();
        // Id 900001 lies inside the range 900000 to 900999 that the request sends; the CRL request
        // in another test uses the same id.
        batchCentre.setId(900001L);
        batchCentre.setName("Batch Trust Centre");
        ApplyTrustCenterConfigRequest apply = new ApplyTrustCenterConfigRequest();
        apply.setTrustedCAs(new welroren.secpki.bo.TrustedCA[] { batchCentre });
        apply.setIdRanges(new Integer[][] { { 900000, 900999 } });
        assertEquals(0, client.send(apply, AckResponse.class).getStatusCode());
        GetTrustedCAsRequest list = new GetTrustedCAsRequest();
        assertTrue(client.send(list, TrustedCAListResponse.class).getTrustedCAs().stream()
                .anyMatch(ca -> "Batch Trust Centre".equals(ca.getName()) && ca.getId() == 900001L));

        welroren.secpki.bo.TrustedCACerts caCert = new welroren.secpki.bo.TrustedCACerts();
        caCert.setTrustCenter("Batch Trust Centre");
        caCert.setCertData(der("other-ca.pem"));
        TrustedCACertsPairResponse compared = compare(client, caCert, apply.getIdRanges());
        assertEquals(1, compared.getPrimaryCaCerts().length);
        ImportResponse imported = importCerts(client, compared.getPrimaryCaCerts());
        assertEquals(0, imported.getStatusCode(), imported.getStatusMsg());
        // A clean import reports neither a missing trust centre nor an already present
        // certificate.
        assertFalse(imported.isMissingTrustCenter() || imported.isAlreadyPresent());
        assertEquals(0, compare(client, caCert, apply.getIdRanges()).getPrimaryCaCerts().length);
    }

    @Test
    void caCertificateOfATrustCentreThatTheNextBatchNoLongerHoldsIsListedAsRemoved() throws Exception {
        TestServer.start();
        licenceTrustCentreRequests();
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));
        welroren.secpki.bo.TrustedCA centre = new welroren.secpki.bo.TrustedCA();
        centre.setId(920001L);
        centre.setName("Third Batch Centre");
        ApplyTrustCenterConfigRequest apply = new ApplyTrustCenterConfigRequest();
        apply.setTrustedCAs(new welroren.secpki.bo.TrustedCA[] { centre });
        apply.setIdRanges(new Integer[][] { { 920000, 920999 } });
        assertEquals(0, client.send(apply, AckResponse.class).getStatusCode());
        welroren.secpki.bo.TrustedCACerts stored = new welroren.secpki.bo.TrustedCACerts();
        stored.setTrustCenter("Third Batch Centre");
        stored.setCertData(der("ca.pem"));
        assertEquals(0, importCerts(client, new welroren.secpki.bo.TrustedCACerts[] { stored }).getStatusCode());

        welroren.secpki.bo.TrustedCACerts other = new welroren.secpki.bo.TrustedCACerts();
        other.setTrustCenter("Third Batch Centre");
        other.setCertData(der("other-ca.pem"));
        // The comparison runs while the centre still holds the stored CA certificate. The compared
        // batch holds only the other CA, so the stored one is expected among the secondary
        // certificates.
        TrustedCACertsPairResponse compared = compare(client, other, apply.getIdRanges());
        // An empty list of centres is applied for the same id range before the captured result is
        // checked.
        apply.setTrustedCAs(new welroren.secpki.bo.TrustedCA[0]);
        assertEquals(0, client.send(apply, AckResponse.class).getStatusCode());
        assertEquals(1, compared.getSecondaryCaCerts().length);
        assertEquals("Third Batch Centre", compared.getSecondaryCaCerts()[0].getTrustCenter());
    }

    @Test
    void trustCentreRequestsReportUnknownCentresStoredAndUnreadableCertificatesAndMissingCrlUrls() throws Exception {
        TestServer.start();
        licenceTrustCentreRequests();
        SecPKIApi client = SecPkiApiTest.client(Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));
        welroren.secpki.bo.TrustedCA centre = new welroren.secpki.bo.TrustedCA();
        centre.setId(910001L);
        centre.setName("Second Batch Centre");
        ApplyTrustCenterConfigRequest apply = new ApplyTrustCenterConfigRequest();
        apply.setTrustedCAs(new welroren.secpki.bo.TrustedCA[] { centre });
        apply.setIdRanges(new Integer[][] { { 910000, 910999 } });
        assertEquals(0, client.send(apply, AckResponse.class).getStatusCode());
        welroren.secpki.bo.TrustedCACerts known = new welroren.secpki.bo.TrustedCACerts();
        known.setTrustCenter("Second Batch Centre");
        known.setCertData(der("ca.pem"));
        welroren.secpki.bo.TrustedCACerts unknownCentre = new welroren.secpki.bo.TrustedCACerts();
        unknownCentre.setTrustCenter("No Such Centre");
        unknownCentre.setCertData(known.getCertData());
        // The batch pairs one known and one unknown centre with the same certificate, so the
        // missing centre is flagged. This call stores the known certificate, so importing it again
        // reports it as already present.
        ImportResponse first = importCerts(client, new welroren.secpki.bo.TrustedCACerts[] { known, unknownCentre });
        assertTrue(first.isMissingTrustCenter());
        assertTrue(importCerts(client, new welroren.secpki.bo.TrustedCACerts[] { known }).isAlreadyPresent());

        // A certificate that cannot be read is left out and named.
        welroren.secpki.bo.TrustedCACerts broken = new welroren.secpki.bo.TrustedCACerts();
        broken.setTrustCenter("Second Batch Centre");
        broken.setCertData(new byte[] { 1, 2, 3 });
        // Three bytes cannot be parsed as a certificate. compare still requires status 0, and the
        // label must name the centre.
        assertTrue(compare(client, broken, apply.getIdRanges()).getLabel().contains("Second Batch Centre"));

        // The centre leaves the configuration of its batch: it is deleted with its certificate.
        apply.setTrustedCAs(new welroren.secpki.bo.TrustedCA[0]);
        assertEquals(0, client.send(apply, AckResponse.class).getStatusCode());
        assertTrue(client.send(new GetTrustedCAsRequest(), TrustedCAListResponse.class).getTrustedCAs().stream()
                .noneMatch(ca -> ca.getId() == 910001L));

        SecPkiCrlRequest crls = new SecPkiCrlRequest();
        crls.setTrustedCaId(900001L);
        // The CRL download request for trusted CA id 900001 must answer status code 4005.
        assertEquals(4005, client.send(crls, SecPkiCrlResponse.class).getStatusCode());
    }

    /**
     * Parses a PEM certificate from the test resources and returns its DER encoding, the form the
     * batch requests and byte comparisons use.
     */
    static byte[] der(String pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(resource(pem))).getEncoded();
    }

    static void licenceTrustCentreRequests() {
        // Licenses the five trust centre requests of the SecPKI server, each with the
        // notifyCA,active suffix. Unlike licenceWithTrustCentre, it adds no REST TrustCenter
        // processes.
        String server = "process.welroren.secappserver.pki.PKITrustcenterSecAppServer.";
        TestServer.licence(server + "getTrustedCAs=notifyCA,active", server + "applyTrustCenterConfig=notifyCA,active",
                server + "compareCerts=notifyCA,active", server + "importCerts=notifyCA,active", server + "reqDownloadCRLs=notifyCA,active");
    }

    private static TrustedCACertsPairResponse compare(SecPKIApi client, welroren.secpki.bo.TrustedCACerts certificate, Integer[][] idRanges) throws Exception {
        // Sends one certificate with the id ranges and asserts status 0 before returning, so
        // callers only read successful results.
        CompareCertsRequest compare = new CompareCertsRequest();
        compare.setCertificates(new welroren.secpki.bo.TrustedCACerts[] { certificate });
        compare.setIdRanges(idRanges);
        TrustedCACertsPairResponse compared = client.send(compare, TrustedCACertsPairResponse.class);
        assertEquals(0, compared.getStatusCode(), compared.getStatusMsg());
        return compared;
    }

    private static ImportResponse importCerts(SecPKIApi client, welroren.secpki.bo.TrustedCACerts[] certificates) throws Exception {
        // The certificates go under a fixed batch file name. The status is not asserted here, so
        // callers check it or read the flags.
        ImportCertsRequest request = new ImportCertsRequest();
        request.setNewCertificates(certificates);
        request.setBatchFileName("batch.pkcs7");
        return client.send(request, ImportResponse.class);
    }

    /** Calls the SOAP signer with the request object of the operation, as its WSDL describes it. */
    private static String soap(String operation, String request) throws Exception {
        // The operation name forms both wrapper elements: sign gives
        // <sign><signReq>record</signReq></sign> inside the SOAP body.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"http://vendor.example/ws/SecPKI/\"><soapenv:Body><" + operation + "><" + operation + "Req>" + request
                + "</" + operation + "Req></" + operation + "></soapenv:Body></soapenv:Envelope>";
        // HTTP/1.1 is forced and the SOAPAction header holds the quoted operation name. Any status
        // other than 200 fails, with the body as the message.
        HttpResponse<String> answer = TestServer.client().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + TestServer.port("secappserver.soap.port") + "/"))
                .version(java.net.http.HttpClient.Version.HTTP_1_1).header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"" + operation + "\"").POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    /** POSTs the OCSP request to the server's responder and reads its single response. */
    private static SingleResp askResponder(String request) throws Exception {
        // The OCSP request bytes come from the test resources. HTTP 200 and a successful OCSP
        // status are both asserted before the first single response is returned.
        HttpResponse<byte[]> answer = TestServer.client().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + TestServer.port("secappserver.ocspresponder.port") + "/"))
                .header("Content-Type", "application/ocsp-request")
                .POST(HttpRequest.BodyPublishers.ofByteArray(resource(request))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, answer.statusCode());
        OcspResponse response = new OcspResponse(answer.body());
        assertEquals(OcspResponse.statusSuccessful, response.getResponseStatusCode());
        return response.getSingleResponses()[0];
    }

    private static ResVerifySignature verify(SecPKIApi client, byte[] document, byte[] signature) throws Exception {
        // Wraps one document with its detached signature; callers read entry 0 of the check
        // results, the one for this document.
        DocumentSig toVerify = new DocumentSig();
        toVerify.setDocument(document);
        toVerify.setSignature(signature);
        ReqVerifySignature request = new ReqVerifySignature();
        request.setDocumentSig(new DocumentSig[] { toVerify });
        return client.verifySignature(request);
    }
}
