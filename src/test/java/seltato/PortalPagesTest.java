package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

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

    /** The page of the path, as a browser asks for it with the session of the administrator. */
    static HttpResponse<String> page(TestServer.Session admin, String path) throws Exception {
        return admin.send("GET", path, null, "text/html");
    }

    @Test
    void pagesOfTheSignaturePortalOpenWithTheirContent() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String patterns = "process.welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.";
        TestServer.licence("signaturePortal", patterns + "createSignaturePortalWorkflowDocumentPattern",
                patterns + "getSignaturePortalWorkflowDocumentPatternList", "process.welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio");
        String portfolioId = PortalJobsTest.value(admin.post("rest/signatureportal/v1/SPWorkflow", Map.of("portfolioname", "Pages")), "portfolioid");

        HttpResponse<String> dashboard = page(admin, "rest/signatureportal/v1/ui/Dashboard/Signer");
        assertEquals(200, dashboard.statusCode(), dashboard.body());
        assertTrue(dashboard.body().contains("<div id=\"dashboard_signer\" data-view=\"signer\">"), dashboard.body());
        assertTrue(dashboard.body().contains("data-username=\"" + TestServer.ADMIN + "\""), dashboard.body());

        HttpResponse<String> status = page(admin, "rest/signatureportal/v1/ui/SignatureStatus?pid=" + portfolioId);
        assertEquals(200, status.statusCode(), status.body());
        assertTrue(status.body().contains("<div id=\"signaturestatus\" data-portfolioid=\"" + portfolioId + "\""), status.body());

        // the signature editor as the links of the mails name it: portfolio and step in the path
        HttpResponse<String> editor = page(admin, "rest/signatureportal/v1/ui/SignatureEditor/Portfolio/" + portfolioId);
        assertEquals(200, editor.statusCode(), editor.body());
        assertTrue(editor.body().contains("<div id=\"spconfig\" data-portfolioid=\"" + portfolioId + "\""), editor.body());

        // the workflow editor, as the notification of a failed bulk start links it
        HttpResponse<String> workflow = page(admin, "rest/signatureportal/v1/ui/WorkflowEditor?pid=" + portfolioId);
        assertEquals(200, workflow.statusCode(), workflow.body());
        assertTrue(workflow.body().contains("data-pid=\"" + portfolioId + "\""), workflow.body());

        // the document patterns, listed with their index
        assertEquals(200, admin.post("rest/signatureportal/v1/SPDocumentPattern", Map.of("name", "Annex", "wrkflcontextindex", "2")).statusCode());
        HttpResponse<String> listed = admin.get("rest/signatureportal/v1/SPDocumentPattern");
        assertEquals(200, listed.statusCode(), listed.body());
        assertTrue(listed.body().contains("\"wrkflcontextindex\":2"), listed.body());

        HttpResponse<String> folders = page(admin, "rest/v1/PortalFolder");
        assertEquals(200, folders.statusCode(), folders.body());
        assertTrue(folders.body().contains("<script id=\"folderdata\" type=\"application/json\">{"), folders.body());

        assertEquals(404, page(admin, "rest/signatureportal/v1/ui/SignatureProcess/unknown").statusCode());
        HttpResponse<String> permalink = admin.get("rest/signatureportal/v1/SPPermalink/unknown");
        assertEquals(403, permalink.statusCode(), permalink.body());
        assertTrue(permalink.body().contains("Permalink feature needs to be active"), permalink.body());
        // a browser without a session: the permalink and a signer's link that names no signing
        assertEquals(403, TestServer.get(TestServer.client(), "rest/signatureportal/v1/SPPermalink/unknown", "Accept", "text/html").statusCode());
        assertEquals(404, TestServer.get(TestServer.client(), "rest/signatureportal/v1/ui/SignaturePublic/unknown", "Accept", "text/html").statusCode());
    }
}
