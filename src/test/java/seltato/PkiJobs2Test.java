/*
 * Drives the running test server with an administrator session over HTTP and checks five things:
 * the OCSP responder, time stamps over registry certificates, REST signature verification, the
 * batch signing tool, and signing from precomputed digests. Each test first licenses the processes
 * it calls and trusts the test CA. Where a test needs certificates or OCSP responses in the
 * registry, importIntoRegistry uploads them. unzip unpacks the nested export archive so the
 * time-stamp files can be read.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The PKI jobs of the REST interface and the OCSP responder on the started server: OCSP requests
 * with a nonce, time stamps over the certificates of the registry, the verification of signatures.
 */
class PkiJobs2Test {

    @Test
    void ocspRequestWithANonceIsAnswered() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secsignid.rest.certocsp.v1.Cert.importCert");
        importIntoRegistry(admin, "ca.pem", "alice.pem", "alice.ocsp");
        HttpResponse<byte[]> answer = TestServer.client().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + TestServer.port("secappserver.ocspresponder.port") + "/"))
                .header("Content-Type", "application/ocsp-request")
                .POST(HttpRequest.BodyPublishers.ofByteArray(PkiJobsTest.resource("alice-nonce.req"))).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The response must have HTTP 200 and a successful OCSP status before the first single
        // response is read, because an unsuccessful OCSP response carries no single responses.
        assertEquals(200, answer.statusCode());
        OcspResponse response = new OcspResponse(answer.body());
        assertEquals(OcspResponse.statusSuccessful, response.getResponseStatusCode());
        assertEquals(SingleResp.STATUS_GOOD, response.getSingleResponses()[0].getStatusCode());
    }

    @Test
    void timeStampOverARegistryCertificateCarriesThePolicyOfTheTsaCertificate() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secsignid.rest.certocsp.v1.Cert.importCert",
                "process.welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", "process.welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList",
                "process.welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates");
        importIntoRegistry(admin, "ca.pem", "alice.pem");
        // Every certificate in the registry is stamped with the PKCS#12 TSA key, sent as the
        // softkeypkcs12 part with its password as a form field.
        HttpResponse<String> stamped = admin.postFile("rest/certocsp/v1/Timestamp/all", Map.of("softkeypwd", "tsa-pin",
                "obj_to_timestamp", "Certificate", "hash_alg", "SHA-256"), "softkeypkcs12", PkiJobsTest.resource("tsa-policy.p12"));
        assertEquals(200, stamped.statusCode(), stamped.body());
        // the time stamps stored with the certificates, as the export of the registry hands them out
        HttpResponse<byte[]> export = admin.postFileForBytes("rest/certocsp/v1/Cert/all?export", Map.of("expcertstspsoftkeypwd", "tsa-pin"),
                "expcertstspsoftkeypkcs12", PkiJobsTest.resource("tsa-policy.p12"));
        assertEquals(200, export.statusCode(), new String(export.body(), StandardCharsets.UTF_8));
        // The export is a zip that contains selectedCerts.zip, so it is unpacked twice to reach
        // the certificate files and their time stamps.
        Map<String, byte[]> files = unzip(unzip(export.body()).get("selectedCerts.zip"));
        byte[] alice = PkiJobsTest.der("alice.pem");
        // The entry is found by comparing each file with the certificate's DER bytes, since the
        // export chooses the file names.
        String name = files.entrySet().stream().filter(e -> java.util.Arrays.equals(alice, e.getValue())).findFirst().orElseThrow().getKey();
        // Each certificate's time stamp is in a sibling file: a name such as x.der becomes
        // x_timestamp.der.
        TimeStampToken token = new TimeStampResponse2(files.get(name.replace(".der", "_timestamp.der"))).getTimeStampToken();
        assertEquals("2.999.1", token.getTstInfo().getPolicy().toDottedString());
        // The imprint must equal the SHA-256 digest of the certificate's DER encoding, matching
        // the hash_alg sent when stamping.
        assertTrue(java.util.Arrays.equals(java.security.MessageDigest.getInstance("SHA-256").digest(alice), token.getTstInfo().getMessageImprint()));
        // An empty list is passed for the verifier's messages; only the boolean result is checked.
        assertTrue(token.verify(new java.util.Date(), new java.util.ArrayList<>()));
        // a signer whose certificate names no policy gives none
        HttpResponse<String> refused = admin.postFile("rest/certocsp/v1/Timestamp/all", Map.of("softkeypwd", "tsa-pin",
                "obj_to_timestamp", "Certificate", "hash_alg", "SHA-256"), "softkeypkcs12", PkiJobsTest.resource("tsa.p12"));
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("names no policy"), refused.body());
    }

    /**
     * Reads each archive entry into a map from entry name to bytes. readAllBytes stops at the end
     * of the current entry, a repeated name keeps the bytes of the last entry, and directory
     * entries get empty arrays.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> files = new java.util.HashMap<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    @Test
    void restVerificationSaysAValidDetachedSignatureIsValidAndATamperedOneNot() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre();
        PkiJobsTest.trustTestCa(admin);
        for (String content : new String[] {"Contract of 12 December", "Contract of 13 December"}) {
            // Only the first string, which contains "12", is what contract.p7s signed, so
            // allsigsvalid is expected true for it and false for the changed text.
            boolean signed = content.contains("12");
            // The service gets the hex SHA-256 of the content, not the content itself, together
            // with the detached signature in Base64.
            String hash = HexUtil.encode(java.security.MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
            HttpResponse<String> answer = admin.postJson("rest/v1/SignatureVerificationRestService", "{\"signaturesToVerify\":[{\"hash\":\""
                    + hash + "\",\"documentid\":\"1\",\"signature\":\"" + java.util.Base64.getEncoder().encodeToString(PkiJobsTest.resource("contract.p7s")) + "\"}]}");
            assertEquals(200, answer.statusCode(), answer.body());
            assertTrue(answer.body().contains("\"allsigsvalid\":" + signed), content + ": " + answer.body());
        }
    }

    @Test
    void signatureBatchTestSignsABatchThatTheServerVerifiesValid() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secsignid.rest.v1.PINAccount.createPINAccount",
                "process.welroren.secappserver.pki.PKIUserSecAppServer.reqVerifySignature=notifyCA,active");
        PkiJobsTest.trustTestCa(admin);
        assertEquals(200, admin.post("rest/v1/PINAccount", Map.of("name", "batcher", "pin", "Batch-2026-pin")).statusCode());
        SecPkiApiTest.client(java.util.Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate()));
        // SignatureBatchTest.main takes the CA as a file path, so the DER certificate is written
        // to a temporary file that is deleted when the JVM exits.
        java.io.File ca = java.io.File.createTempFile("batch-ca", ".der");
        ca.deleteOnExit();
        java.nio.file.Files.write(ca.toPath(), PkiJobsTest.der("ca.pem"));
        // The result is read from what the tool prints. System.out is therefore swapped for a
        // buffer and restored in finally, even if main throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            SignatureBatchTest.main(new String[] {"batcher", "Batch-2026-pin", "test", "alice-pin", "target/test-classes/pki/alice.p12",
                    ca.getPath(), "2", "SHA256"});
        } finally {
            System.setOut(out);
        }
        String result = printed.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real standard output so the run still shows in the
        // test log.
        out.println(result);
        assertTrue(result.contains("Verification status: 0 ") && result.contains("Verified signatures are valid=true"), result);
    }

    @Test
    void signRequestCarryingTheDocumentDigestsOfSeveralAlgorithmsIsSigned() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secappserver.pki.PKIUserSecAppServer.reqSign=notifyCA,active");
        PkiJobsTest.trustTestCa(admin);
        ByteArrayStore digests = new ByteArrayStore();
        // The digests of the same text under SHA-256 and SHA3-384 are keyed by their algorithm
        // OIDs, so the request carries hashes only and no document bytes.
        for (Digest digest : new Digest[] {new Sha256Digest(), new Sha3384Digest()}) {
            digests.putBytes(digest.getAlgorithmId().getOid(), digest.digest("Offer of 16 December".getBytes(StandardCharsets.UTF_8)));
        }
        welroren.secpki.bo.DocumentSig toSign = new welroren.secpki.bo.DocumentSig();
        toSign.setDocumentHashCollection(digests);
        SignRequest signRequest = new SignRequest();
        signRequest.setDocumentSigs(new welroren.secpki.bo.DocumentSig[] {toSign});
        signRequest.setSoftKey(PkiJobsTest.resource("alice.p12"));
        signRequest.setSoftKeyPassword("alice-pin");
        ExtendedResponse signed = SecPkiApiTest.client(java.util.Base64.getEncoder().encodeToString(SecPkiApiTest.serverCertificate())).sign(signRequest);
        assertEquals(0, signed.getStatusCode(), signed.getStatusMsg());
    }

    /** Imports certificates and OCSP responses into the registry of certificates and OCSP responses. */
    private static void importIntoRegistry(TestServer.Session admin, String... files) throws Exception {
        // The CA is trusted again on every call. Then each file is posted as the cert part and
        // must return 200, with the file name at the start of any failure message.
        PkiJobsTest.trustTestCa(admin);
        for (String file : files) {
            HttpResponse<String> imported = admin.postFile("rest/certocsp/v1/Cert", Map.of(), "cert", PkiJobsTest.resource(file));
            assertEquals(200, imported.statusCode(), file + ": " + imported.body());
        }
    }
}
