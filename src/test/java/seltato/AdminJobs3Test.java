package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Admin jobs run over HTTP by the logged-in first super administrator, behind the licence each needs. */
class AdminJobs3Test {

    /** The first super administrator, with the licensed processes of a job. */
    private static TestServer.Session admin(String... processes) throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String[] licence = new String[processes.length];
        for (int i = 0; i < processes.length; i++) {
            licence[i] = processes[i].startsWith("process.") ? processes[i] : "process.welroren.secsignid.rest." + processes[i];
        }
        TestServer.licence(licence);
        return admin;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    @Test
    void aTrustedListIsSignedWithAnUploadedSoftKey() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        PkiJobsTest.licenceWithTrustCentre("process.welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile");
        PkiJobsTest.trustTestCa(admin);
        byte[] list = "<TrustServiceStatusList Id=\"tsl\"><SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier></SchemeInformation></TrustServiceStatusList>"
                .getBytes(StandardCharsets.UTF_8);
        HttpResponse<String> signed = ok(admin.postMultipart("rest/v1/Signature", Map.of("pwd", "alice-pin"),
                Map.of("sig_file", list, "softkeypkcs12", PkiJobsTest.resource("alice.p12"))));
        assertTrue(signed.body().contains("\"signaturestate\":\"SIGNED\""), signed.body());
        String process = TestServer.field(signed, "sigprocessid");
        // the signature closes the list and carries the certificate that its check reads
        String download = ok(admin.get("rest/v1/Signature/" + process + "?download-sig")).body();
        assertTrue(download.contains("<dsig:X509Certificate>") && download.endsWith("</dsig:Signature></TrustServiceStatusList>"), download);
    }

    @Test
    void theComponentCatalogueOpensFilledIn() throws Exception {
        TestServer.Session admin = admin();
        String page = ok(admin.send("GET", "rest/v1/ComponentCatalog", null, "text/html")).body();
        assertTrue(page.contains("data-username=\"" + TestServer.ADMIN + "\"") && page.contains("data-csrftoken=\"" + admin.csrfToken + "\""), page);
    }
}
