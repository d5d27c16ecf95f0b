/*
 * Two integration tests drive the signature portal's REST interface through an administrator
 * session on the shared test server and check the results through the server's mail sink. The
 * first licenses the portal methods before the server starts, prepares the default e-mail groups,
 * and sets up two signers and a two-step ordered template. It then starts a portfolio and checks
 * that each signer is mailed in turn as the portfolio moves to that signer's step. The second
 * expects a server error that names an unknown password auth purpose.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The notification mails of the signature workflows, as the mail sink of the started server takes them. */
class WorkflowJobs2Test {

    /**
     * Prefix of every portal endpoint; each request joins a resource name to it, such as
     * SPTemplate.
     */
    private static final String SP = "rest/signatureportal/v1/";

    @Test
    void eachSignerOfATwoStepWorkflowIsMailedAtHisStep() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // Each licence entry is this prefix plus a class and method name, so the two must be
        // joined exactly as here.
        String rest = "process.welroren.secsignid.rest.";
        TestServer.licence("signaturePortal", "signing", "authentication", rest + "v1.SecSignId.createSecSignId", rest + "v1.SecSignId.updateUserIdProfileData",
                rest + "v1.EMailTemplateGroup.getEMailGroupList", rest + "v1.EMailTemplateGroup.createEMailGroup",
                rest + "signatureportal.v1.SPTemplate.createWorkflowTemplate", rest + "signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                rest + "signatureportal.v1.SPTemplateDocument.createTemplateDocument", rest + "signatureportal.v1.SPWorkflow.createWorkflow",
                rest + "signatureportal.v1.SPPortfolio.updatePortfolio", rest + "signatureportal.v1.SPPortfolio.processPortfolio",
                rest + "signatureportal.v1.SPPortfolio.getPortfolioDetails", rest + "signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration");
        // the default e-mail groups and their patterns, as a start with this licence makes them
        AppContext context = TestServer.start();
        // A separate connection carries the pattern check, and the commit comes before the close
        // so its changes are kept.
        java.sql.Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            // In finally, the connection is closed even when the check or the commit throws.
            context.closeConnection(connection);
        }
        // a copy of the portal's mail group, which leaves the default group the one the mails take
        java.util.regex.Matcher portal = java.util.regex.Pattern.compile("\"emailgroupid\":(\\d+)[^}]*\"shortname\":\"SignaturePortal\"")
                .matcher(admin.get("rest/v1/EMailTemplateGroup").body());
        // [^}]* keeps the match inside one JSON object, so group(1) is the id from the same object
        // that holds the SignaturePortal short name.
        assertTrue(portal.find(), "no default group of the signature portal");
        // Posting an existing emailgroupid with a new name and short name asks the server to copy
        // that group.
        WorkflowJobsTest.ok(admin.post("rest/v1/EMailTemplateGroup", Map.of("emailgroupid", portal.group(1), "name", "Copied group", "shortname", "Copied")));
        // the administrator signs first with his e-mail address, then the second signer, named by his address
        WorkflowJobsTest.ok(admin.post("rest/v1/SecSignId/admin", Map.of("update", "idprofile", "email", "admin@example.org", "verifiedemail", "true")));
        // This account's id is its mail address, the same string the second step names as its
        // signer.
        WorkflowJobsTest.ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "second@example.org", "newpwd", "Signer-Secret!2026")));
        WorkflowJobsTest.ok(admin.send("PUT", SP + "SPWorkflowConfig", "{\"usrnameismailaddr\":\"true\"}"));
        String document = WorkflowJobsTest.value(WorkflowJobsTest.ok(admin.postMultipart(SP + "SPTemplateDocument", Map.of(),
                Map.of("sig_file", PortalJobsTest.pdf("Contract")))), "id");
        // signerareordered is true, so the second step waits for the first; both steps use action
        // 1 and list the uploaded document's id.
        String template = WorkflowJobsTest.value(WorkflowJobsTest.ok(admin.postJson(SP + "SPTemplate", "{\"name\":\"Two signers\",\"signerareordered\":true,\"docids\":[" + document + "],"
                + "\"createdAutoSigPosForTemplate\":[],\"steps\":[{\"name\":\"First\",\"action\":1,\"signers\":[{\"name\":\"admin\"}]},"
                + "{\"name\":\"Second\",\"action\":1,\"signers\":[{\"name\":\"second@example.org\"}]}]}")), "id");
        String portfolio = WorkflowJobsTest.value(WorkflowJobsTest.ok(admin.postJson(SP + "SPWorkflow/" + template,
                "{\"portfolioname\":\"Two signers 1\"}")), "portfolioid");
        WorkflowJobsTest.ok(admin.postJson(SP + "SPPortfolio/" + portfolio + "/Signer/Start", "{}"));

        // The await returns null when no mail matches, which the assertNotNull reports; matching
        // on the portfolio name ignores mails from other tests.
        MailSink.Mail first = TestServer.mailSink().await(m -> m.to().contains("admin@example.org") && m.data().contains("Two signers 1"));
        assertNotNull(first, "the first signer was not asked to sign");
        assertTrue(first.data().contains("Subject: Please sign: Two signers 1"), first.data());
        // The current step id is read before agreeing, because the agree request must name that
        // step.
        String step = WorkflowJobsTest.value(WorkflowJobsTest.ok(admin.get(SP + "SPPortfolio/" + portfolio)), "workflpfstepid");
        HttpResponse<String> processed = WorkflowJobsTest.ok(admin.postJson(SP + "SPPortfolio/" + portfolio + "/WorkflowStep/" + step,
                "{\"agree\":true}"));

        // This mail is awaited only after the first step is agreed, which tests that the second
        // signer is reached at his own step.
        MailSink.Mail second = TestServer.mailSink().await(m -> m.to().contains("second@example.org") && m.data().contains("Two signers 1"));
        assertNotNull(second, "the second signer was not asked to sign at his step: " + processed.body());
        assertTrue(second.data().contains("Subject: Please sign: Two signers 1"), second.data());
        // The next step returned by the agree call must match the step the portfolio now reports.
        assertEquals(WorkflowJobsTest.value(processed, "nextworkflowstep "), WorkflowJobsTest.value(admin.get(SP + "SPPortfolio/" + portfolio),
                "workflpfstepid"));
    }

    @Test
    void aPasswordForAPortfolioOfOrderedSignersPassesNoUnknownPurpose() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // This test licenses only the two portfolio methods it needs.
        PortalJobsTest.licence("signatureportal.v1.SPPortfolio.updatePortfolio", "signatureportal.v1.SPPortfolio.getPortfolioDetails");
        String portfolio = WorkflowJobsTest.value(WorkflowJobsTest.ok(admin.post(SP + "SPWorkflow", Map.of("portfolioname", "Ordered",
                "signerareordered", "true"))), "portfolioid");

        // The Comment field carries the purpose value 1 for a portfolio whose signers are ordered.
        HttpResponse<String> answer = admin.post(SP + "PasswordAuthRequest", Map.of("Portfolio", portfolio, "Comment", "1",
                "password", TestServer.ADMIN_PASSWORD));
        // The server answers 500, and the body must carry the unknown-purpose message.
        assertEquals(500, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("Unknown password auth purpose"), answer.body());
    }
}
