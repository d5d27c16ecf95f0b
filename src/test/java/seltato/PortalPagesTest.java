package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The pages of the signature portal, opened as a browser opens them. */
class PortalPagesTest {

    @Test
    void publicSignatureValidatorOpensBehindItsLicenceOption() throws Exception {
        TestServer.start();
        TestServer.licence();
        HttpResponse<String> refused = TestServer.get(TestServer.client(), "rest/signatureportal/v1/ui/SignatureValidatorPublic");
        assertEquals(403, refused.statusCode(), refused.body());

        TestServer.licence("publicSignatureValidator");
        HttpResponse<String> page = TestServer.get(TestServer.client(), "rest/signatureportal/v1/ui/SignatureValidatorPublic", "Accept", "text/html");

        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<form id=\"signaturevalidator\""), page.body());
        assertTrue(page.body().contains("\"Verify\""), page.body());
    }
}
