/*
 * Runs the signature portal's workflow, form and bulk-signing features end to end against a test
 * server. It sends REST calls as the administrator session and checks status codes and JSON
 * fields. The static helpers build the shared pieces: licence sets the features and REST rights,
 * value pulls a field out of a JSON body, ok insists on status 200, and startWorkflow creates a
 * two-step template and starts a portfolio from it. Tests that need stored state read the database
 * directly through the DAOs. Delegation and the allowed step actions are changed through the
 * workflow configuration by the tests that depend on them.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.notifications.bo.Notification;
import welroren.workflow.bo.WflPfBSSgnDocSgn;

/** The signature workflows and forms as their users run them over HTTP. */
class WorkflowJobsTest {

    /**
     * Common prefix of the signature portal's REST paths; each call appends a resource such as
     * SPTemplate or SPPortfolio/<id>.
     */
    private static final String SP = "rest/signatureportal/v1/";

    /**
     * Administrator session shared by all tests; it is the signer of the first step of every
     * template that startWorkflow builds.
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void login() throws Exception {
        TestServer.start();
        admin = TestServer.adminSession();
        // The licence is set before the SecSign ID is created, since v1.SecSignId.createSecSignId
        // is one of the rights it grants.
        licence();
        // Registers the SecSign ID wfsigner, the signer named in the second step of
        // startWorkflow's templates.
        admin.postJson("rest/v1/SecSignId", "{\"secsignid\":\"wfsigner\"}");
    }

    /** The signature portal, forms and bulk signing, with the REST rights of the workflow jobs. */
    static void licence(String... without) {
        // Each right becomes a licence entry by prefixing process.welroren.secsignid.rest., so
        // v1.Form.createForm turns into process.welroren.secsignid.rest.v1.Form.createForm.
        String[] rights = {"signatureportal.v1.SPTemplate.createWorkflowTemplate", "signatureportal.v1.SPTemplate.getWorkflowTemplateList",
                "signatureportal.v1.SPTemplate.getWorkflowTemplateDetails", "signatureportal.v1.SPTemplateDocument.createTemplateDocument",
                "signatureportal.v1.SPTemplate.updateWorkflowTemplate", "signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
                "signatureportal.v1.SPWorkflow.createWorkflow",
                "signatureportal.v1.SPPortfolio.updatePortfolio", "signatureportal.v1.SPPortfolio.processPortfolio",
                "signatureportal.v1.SPPortfolio.getPortfolioDetails", "signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
                "signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
                "signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", "signatureportal.v1.Bulk.Signature",
                "v1.Form.createForm", "v1.FormComponent.createFormComponent", "v1.Field.createField", "v1.Component.createComponent",
                "v1.FormInstance.getFormInstanceDetails", "v1.SecSignId.createSecSignId"};
        java.util.List<String> entries = new java.util.ArrayList<>(java.util.List.of("signaturePortal", "forms", "bulkSignature"));
        // Drops the features named in without, so licence("bulkSignature") keeps signaturePortal
        // and forms but takes bulk signing out, while all REST rights stay.
        entries.removeAll(java.util.List.of(without));
        for (String right : rights) {
            entries.add("process.welroren.secsignid.rest." + right);
        }
        TestServer.licence(entries.toArray(new String[0]));
    }

    /**
     * Returns the first value of the named field anywhere in the body, quoted or not, ending at a
     * quote, comma, brace or whitespace: from {"id": 42,...} it gives 42, and an unquoted null
     * gives the text null. A missing field fails the test with the body in the message.
     */
    static String value(HttpResponse<String> answer, String name) {
        Matcher value = Pattern.compile("\"" + name + "\":\\s*\"?([^\",}\\s]+)").matcher(answer.body());
        assertTrue(value.find(), () -> name + " in " + answer.body());
        return value.group(1);
    }

    static HttpResponse<String> ok(HttpResponse<String> answer) {
        // Status 200 is required, with the body as the failure message; the response is returned
        // so calls can be chained into value.
        assertEquals(200, answer.statusCode(), answer.body());
        return answer;
    }

    /** Sets the delegation switches of the workflow configuration of the organisation. */
    static void allowDelegates(boolean allow) throws Exception {
        // Both delegation switches get the same value, written as the JSON strings "true" or
        // "false".
        ok(admin.send("PUT", SP + "SPWorkflowConfig", "{\"allowdelegates\":\"" + allow + "\",\"allowsignerdelegat\":\"" + allow + "\"}"));
    }

    /** A template of two view-and-check steps, of the administrator and of the second user, and the started workflow. */
    static String[] startWorkflow(String name, String templateExtra, String firstStepExtra) throws Exception {
        // The extras are spliced in as raw JSON fragments, so templateExtra and firstStepExtra
        // must be empty or end with a comma, such as "docids":[5,6], and the template id is the
        // first "id" of the answer.
        String template = value(ok(admin.postJson(SP + "SPTemplate", "{\"name\":\"" + name + "\",\"signerareordered\":true,"
                + templateExtra + "\"createdAutoSigPosForTemplate\":[],\"steps\":[{\"name\":\"First\",\"action\":1," + firstStepExtra
                + "\"signers\":[{\"name\":\"admin\"}]},{\"name\":\"Second\",\"action\":1,\"signers\":[{\"name\":\"wfsigner\"}]}]}")), "id");
        String portfolio = value(ok(admin.postJson(SP + "SPWorkflow/" + template, "{\"portfolioname\":\"" + name + " 1\"}")), "portfolioid");
        ok(admin.postJson(SP + "SPPortfolio/" + portfolio + "/Signer/Start", "{}"));
        HttpResponse<String> details = ok(admin.get(SP + "SPPortfolio/" + portfolio));
        // Expects exactly two numeric step ids in the portfolio details, in template order; the
        // first must be the current step right after the start.
        Matcher steps = Pattern.compile("\"steps\":\\[(\\d+),(\\d+)]").matcher(details.body());
        assertTrue(steps.find(), details.body());
        assertEquals(steps.group(1), value(details, "workflpfstepid"));
        // Order of the result: template id, portfolio id, first step id, second step id.
        return new String[] {template, portfolio, steps.group(1), steps.group(2)};
    }

    @Test
    void templateWithDocumentsAndFormRunsAsAWorkflow() throws Exception {
        licence();
        // Delegation is switched on here because this test delegates the second step further down.
        allowDelegates(true);
        String first = value(ok(admin.postMultipart(SP + "SPTemplateDocument", Map.of(), Map.of("sig_file", PortalJobsTest.pdf("Contract")))), "id");
        String second = value(ok(admin.postMultipart(SP + "SPTemplateDocument", Map.of(), Map.of("sig_file", PortalJobsTest.pdf("Annex")))), "id");
        String form = value(ok(admin.postJson("rest/v1/Form", "{\"name\":\"Order\",\"title\":{\"en\":\"Order\",\"de\":\"Auftrag\"},"
                + "\"formcomponents\":[{\"field\":{\"name\":\"firstname\",\"datatype\":\"string\",\"label\":{\"en\":\"First name\",\"de\":\"Vorname\"}}},"
                + "{\"field\":{\"name\":\"city\",\"datatype\":\"string\",\"label\":{\"en\":\"City\",\"de\":\"Ort\"}}}]}")), "formid");
        // Both uploaded documents are attached to the template, so the started portfolio should
        // list two contents.
        String[] workflow = startWorkflow("Contract", "\"docids\":[" + first + "," + second + "],", "");
        String templates = ok(admin.get(SP + "SPTemplate")).body();
        assertTrue(templates.contains("\"shortname\":\"Contract\""), templates);
        // Counts occurrences of "contentname": two documents split the body into three pieces,
        // giving 3 - 1 = 2.
        assertEquals(2, ok(admin.get(SP + "SPPortfolio/" + workflow[1])).body().split("\"contentname\"").length - 1);

        // the form of the first step: an instance filled in and read back
        String withForm = startWorkflow("Order", "", "\"formid\":" + form + ",")[1];
        // The first step of this portfolio carries the form, so its step list holds the id of the
        // form instance created for it.
        String instance = value(ok(admin.get(SP + "SPWorkflowStep/Portfolio/" + withForm)), "forminstanceid");
        // Sequences 1 and 2 follow the order of the form's components, firstname then city.
        ok(admin.postJson("rest/v1/FormInstance/" + instance + "/FormFieldValues",
                "{\"formfieldvalues\":[{\"sequence\":1,\"fieldValue\":\"Alice\"},{\"sequence\":2,\"fieldValue\":\"Berlin\"}]}"));
        String values = ok(admin.get("rest/v1/FormInstance/" + instance + "?includeformfieldvalues=true")).body();
        assertTrue(values.contains("\"fieldValue\":\"Alice\"") && values.contains("\"fieldValue\":\"Berlin\""), values);
        // A form whose field lacks a name must be answered with the server's message; the status
        // code is not checked.
        HttpResponse<String> unnamedField = admin.postJson("rest/v1/Form", "{\"name\":\"Broken\",\"title\":{\"en\":\"Broken\"},"
                + "\"formcomponents\":[{\"field\":{\"datatype\":\"string\",\"label\":{\"en\":\"Nameless\"}}}]}");
        assertTrue(unnamedField.body().contains("No name for field given"), unnamedField.body());

        // the first signer approves his step, the second step is delegated and then current
        HttpResponse<String> processed = ok(admin.postJson(SP + "SPPortfolio/" + workflow[1] + "/WorkflowStep/" + workflow[2], "{\"agree\":true}"));
        // Approving the first step reports the second step as the next one.
        assertEquals(workflow[3], value(processed, "nextworkflowstep "));
        assertEquals("delegated", value(ok(admin.postJson(SP + "SPWorkflowStep/" + workflow[3] + "/Portfolio/" + workflow[1] + "/Delegate",
                "{\"signer_type\":\"user\",\"name\":\"admin\"}")), "status"));
        // After the delegation the second step is still the current one of the portfolio.
        assertEquals(workflow[3], value(ok(admin.get(SP + "SPPortfolio/" + workflow[1])), "workflpfstepid"));

        // a template without a name is refused
        HttpResponse<String> unnamed = admin.postJson(SP + "SPTemplate", "{\"createdAutoSigPosForTemplate\":[],\"steps\":[]}");
        assertNotEquals(200, unnamed.statusCode());
        assertTrue(unnamed.body().contains("No template name specified"), unnamed.body());
    }

    @Test
    void aCommentIsKeptAtTheStepAndPortfolioItWasWrittenFor() throws Exception {
        licence();
        String[] workflow = startWorkflow("Commented", "", "");
        // The message is written for the second step, and the answer must echo both that step's id
        // and the portfolio's id.
        HttpResponse<String> comment = ok(admin.postJson(SP + "SPWorkflowStep/" + workflow[3] + "/Portfolio/" + workflow[1] + "/Message",
                "{\"messagebody\":\"Please sign by Friday\"}"));
        assertEquals(workflow[3], value(comment, "workflpfstepid"));
        assertEquals(workflow[1], value(comment, "workflportfolioid"));
    }

    @Test
    void aDeletedTemplateIsNoLongerFoundByName() throws Exception {
        licence();
        String template = value(ok(admin.postJson(SP + "SPTemplate", "{\"name\":\"Withdrawn offer\",\"createdAutoSigPosForTemplate\":[],"
                + "\"steps\":[{\"name\":\"First\",\"action\":1,\"signers\":[{\"name\":\"admin\"}]}]}")), "id");
        // The name search matches "Withdrawn offer" by the lower-case text withdrawn, and the
        // template id is looked for in quotes in the result.
        assertTrue(ok(admin.get(SP + "SPTemplate/Name/withdrawn")).body().contains("\"" + template + "\""));
        ok(admin.send("DELETE", SP + "SPTemplate/" + template, null));
        String found = ok(admin.get(SP + "SPTemplate/Name/withdrawn")).body();
        // After the delete the same search must no longer contain the id.
        assertFalse(found.contains("\"" + template + "\""), found);
    }

    @Test
    void aFieldWithoutOptionsIsCreated() throws Exception {
        licence();
        // The field carries no options list; status 200 alone is the check.
        ok(admin.postJson("rest/v1/Field", "{\"name\":\"street\",\"datatype\":\"string\",\"label\":{\"en\":\"Street\"}}"));
    }

    /** Sets which workflow step actions the organisation allows: view and check, and bulk signing as given. */
    static void allowBulkSigning(boolean allow) throws Exception {
        // typeid 1 is always sent as allowed; only the allowed flag of typeid 25 follows the
        // argument.
        ok(admin.send("PUT", SP + "SPWorkflowConfig", "{\"allowedwrkflactionandorder\":[{\"typeid\":1,\"allowed\":true},"
                + "{\"typeid\":25,\"allowed\":" + allow + "}]}"));
    }

    @Test
    void bulkSigningOfImportedSigners() throws Exception {
        String document = value(ok(admin.postMultipart(SP + "SPTemplateDocument", Map.of(), Map.of("sig_file", PortalJobsTest.pdf("Bulk")))), "id");
        // Only the template id is kept; the portfolio started by startWorkflow is not used
        // further.
        String template = startWorkflow("Bulk", "\"docids\":[" + document + "],", "")[0];
        // In Java the \\n becomes the JSON escape \n, so the text import holds two lines, admin
        // and wfsigner, hence a totalSignerCount of 2.
        String signers = "{\"textInputSigners\":\"admin\\nwfsigner\"}";

        // Without the bulkSignature feature the import is refused with 403; once the full licence
        // is restored it succeeds.
        licence("bulkSignature");
        assertEquals(403, admin.postJson(SP + "Bulk/SignerImport?type=TEXT", signers).statusCode());
        licence();
        assertEquals("2", value(ok(admin.postJson(SP + "Bulk/SignerImport?type=TEXT", signers)), "totalSignerCount"));

        // With bulk signing not allowed in the configuration, the start is refused with status
        // 493.
        allowBulkSigning(false);
        assertEquals(493, admin.postJson(SP + "Bulk/Start", "{\"templateid\":" + template + "}").statusCode());
        allowBulkSigning(true);
        // Rows left by earlier tests may exist, so the count is taken before the start and
        // compared as a difference.
        int links = bulkDocumentSigners().size();
        ok(admin.postJson(SP + "Bulk/Start", "{\"templateid\":" + template + "}"));
        // the start went through: each of the two step signers has its copy of the document, and no failure was stored
        List<String> failures = new ArrayList<>();
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            // Every stored notification is read and the details of bulk-signing startup errors are
            // collected, so a failure shows its details in the assertion message.
            for (Notification notification : new NotificationDao(context, null).loadAll(connection)) {
                if (NotificationType.BULK_SIGN_PROCESS_STARTUP_ERROR.getKey().equals(notification.getNotificationType())) {
                    failures.add(notification.getDetails());
                }
            }
        } finally {
            context.closeConnection(connection);
        }
        assertEquals(List.of(), failures);
        // Two new document-signer links are expected, one for each step signer of the template.
        assertEquals(links + 2, bulkDocumentSigners().size());
    }

    /** The documents of the bulk signings linked to their step signers. */
    static List<WflPfBSSgnDocSgn> bulkDocumentSigners() throws Exception {
        AppContext context = TestServer.start();
        // Opens its own connection and closes it in finally, even when findAll throws.
        Connection connection = context.openConnection();
        try {
            return new WflPfBSSgnDocSgnDao(context, null).findAll(connection);
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void stepsAreTakenInOrderByTheirSigners() throws Exception {
        licence();
        String[] workflow = startWorkflow("Order", "", "");
        String portfolio = SP + "SPPortfolio/" + workflow[1] + "/WorkflowStep/";

        // the second step is not the administrator's, and a step needs the signer's answer
        assertEquals(403, admin.postJson(portfolio + workflow[3], "{\"agree\":true}").statusCode());
        assertEquals(400, admin.postJson(portfolio + workflow[2], "{}").statusCode());

        // Agreeing to the first step moves the portfolio on to the second.
        assertEquals(workflow[3], value(ok(admin.postJson(portfolio + workflow[2], "{\"agree\":true}")), "nextworkflowstep "));
        assertEquals(workflow[3], value(ok(admin.get(SP + "SPPortfolio/" + workflow[1])), "workflpfstepid"));
        // Processing the first step a second time is refused with an "already processed" message.
        HttpResponse<String> again = admin.postJson(portfolio + workflow[2], "{\"agree\":true}");
        assertNotEquals(200, again.statusCode());
        assertTrue(again.body().contains("already processed"), again.body());
    }

    @Test
    void aManagerNamedTwiceIsStoredOnce() throws Exception {
        licence();
        String[] workflow = startWorkflow("Managed", "", "");
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        String manager;
        try {
            // The user id of wfsigner is looked up in the default organisation, so the manager
            // entry carries both a name and a useridid.
            manager = "{\"name\":\"wfsigner\",\"useridid\":" + new SecSignIdBL(context, null).getUserIdIdByUsername("wfsigner",
                    OrgDao.getDefaultOrgId(context, connection), connection) + "}";
        } finally {
            context.closeConnection(connection);
        }
        // The same manager is sent twice in portfoliomanagers, together with the second step
        // marked as modified.
        ok(admin.postJson(SP + "SPPortfolio/" + workflow[1] + "/Signer", "{\"steps\":[{\"id\":" + workflow[3]
                + ",\"modified\":true,\"action\":1}],\"portfoliomanagers\":[" + manager + "," + manager + "]}"));
        connection = context.openConnection();
        try {
            // Only one manager row may be stored for the portfolio.
            assertEquals(1, new PortfolioManagerDao(context, null).findByPortfolioId(Long.valueOf(workflow[1]), connection).size());
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void aStepIsDelegatedWhereTheSettingsAllowItAndTheDelegateFinishesIt() throws Exception {
        licence();
        String[] workflow = startWorkflow("Delegation", "", "");
        String delegate = SP + "SPWorkflowStep/" + workflow[3] + "/Portfolio/" + workflow[1] + "/Delegate";
        String toAdmin = "{\"signer_type\":\"user\",\"name\":\"admin\"}";
        // The first step is approved first, so the second one is current when it is delegated.
        ok(admin.postJson(SP + "SPPortfolio/" + workflow[1] + "/WorkflowStep/" + workflow[2], "{\"agree\":true}"));

        // With delegation switched off, the request is refused with the server's message.
        allowDelegates(false);
        HttpResponse<String> refused = admin.postJson(delegate, toAdmin);
        assertNotEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("Signer delegates have been disabled"), refused.body());

        allowDelegates(true);
        // With delegation on again, the second step goes to the administrator, who can then
        // approve it.
        ok(admin.postJson(delegate, toAdmin));
        HttpResponse<String> last = ok(admin.postJson(SP + "SPPortfolio/" + workflow[1] + "/WorkflowStep/" + workflow[3], "{\"agree\":true}"));
        // No step follows, so nextworkflowstep is an unquoted null, which value returns as the
        // text null.
        assertEquals("null", value(last, "nextworkflowstep "));
        // After the last step the portfolio's status id reads 3.
        assertEquals("3", value(ok(admin.get(SP + "SPPortfolio/" + workflow[1])), "workflpfstatusid"));
    }
}
