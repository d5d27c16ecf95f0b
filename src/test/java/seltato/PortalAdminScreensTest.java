/*
 * Drives the admin pages for mail templates, SMS settings, app messages, user contingents,
 * payments and signature-portal settings. Data is stored with the shared admin session through
 * form or JSON REST calls, and the same paths are then fetched with the text/html Accept type to
 * check the rendered markup. start runs once and passes every feature and process name the tests
 * use to TestServer.licence, so it must precede every test. page, value, asShown and
 * assertContains fetch, extract and compare. submit replays a page's form as a browser would, so a
 * test can create and change data from the HTML alone.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Admin screens of mails, app messages, SMS, contingents, payments and the signature portal, opened
 * as a browser opens them (text/html) by the super administrator, with the data shown that was
 * stored over REST.
 */
class PortalAdminScreensTest {

    private static final String REST = "process.welroren.secsignid.rest.";

    /**
     * Shared by all tests and set once in start.
     */
    private static TestServer.Session admin;

    @BeforeAll
    static void start() throws Exception {
        admin = TestServer.adminSession();
        // The licence call mixes plain feature names such as sms or payment with full process
        // names built from these prefixes.
        String mail = REST + "v1.EMailTemplateGroup.", pattern = REST + "v1.EMailPattern.", portal = REST + "signatureportal.v1.";
        TestServer.licence("authentication", "signing", "signaturePortal", "portal", "sms", "payment", "stripe", "userContingent",
                mail + "getEMailGroupList", mail + "getEMailGroupDetails", mail + "createEMailGroup", pattern + "getEMailTemplateList",
                pattern + "getEMailTemplateDetails", pattern + "createEMailTemplate", pattern + "updateEMailTemplate",
                REST + "v2.SmsProviderConfiguration.getSettings", REST + "v2.SmsProviderConfiguration.updateSettings",
                REST + "v1.AppUpdateMessage.createAppUpdateMessage",
                REST + "v1.AppUpdateMessage.getAppUpdateMessageDetails", REST + "v1.SecSignId.createSecSignId",
                REST + "v1.SecSignId.updateUserStatus", REST + "v2.UserContingent.getUserContingent",
                REST + "v2.UserContingent.createUserContingent", REST + "v2.UserContingent.updateUserContingent",
                REST + "v2.StripeConfiguration.changeSettings", REST + "v2.UserContingentPaymentConfiguration.changeSettings",
                portal + "SPAutoSigPos.createSignaturePortalAutoSigPos",
                portal + "SPAutoSigPos.getSignaturePortalAutoSigPosDetails", portal + "SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
                portal + "SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails", portal + "SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
                portal + "SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", portal + "SPAutoSigPos.getSignaturePortalAutoSigPosList",
                portal + "SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern", portal + "SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
                portal + "SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails", "forms", REST + "v1.Form.createForm", REST + "v1.Form.getFormList",
                REST + "v1.GroupTemplate.createGroupTemplate", REST + "v1.GroupTemplate.getGroupTemplateList",
                REST + "v1.GroupTemplate.getGroupTemplateDetails", REST + "v1.GroupTemplate.updateGroupTemplate", portal + "SPArchive.Portfolio.createPortfolioArchive",
                portal + "SPArchive.Portfolio.getPortfolioArchive");
    }

    /** The page of the path, which must answer 200. */
    private static String page(String path) throws Exception {
        // Asks for text/html as a browser does; the JSON form of the same paths is read through
        // admin.get elsewhere in these tests.
        HttpResponse<String> page = admin.send("GET", path, null, "text/html");
        assertEquals(200, page.statusCode(), path + ": " + page.body());
        return page.body();
    }

    /** A value of a JSON answer, which must be 200. */
    private static String value(HttpResponse<String> answer, String name) {
        assertEquals(200, answer.statusCode(), answer.body());
        // Takes the first occurrence of the name, with the value running until a quote, comma,
        // brace or whitespace. So "id": 42, and "id":"42" both give 42, and a value containing a
        // space is cut at the space.
        Matcher value = Pattern.compile("\"" + name + "\":\\s*\"?([^\",}\\s]+)").matcher(answer.body());
        assertTrue(value.find(), name + " in " + answer.body());
        return value.group(1);
    }

    /** The page as the browser reads its '%' written as character reference. */
    private static String asShown(String page) {
        // The pages write a literal percent sign as &#37;, so stored text like %NAME% must be
        // turned back before it can be compared with what was saved.
        return page.replace("&#37;", "%");
    }

    private static void assertContains(String expected, String page) {
        assertTrue(page.contains(expected), "no " + expected + " in " + page);
    }

    @Test
    void aMailGroupAndItsTemplatesOpenAsPages() throws Exception {
        // Gets the server's AppContext, runs checkAllEmailPatterns on its own connection and
        // commits, so the REST calls below see the default mail groups. The finally block closes
        // the connection even if the check throws.
        AppContext context = TestServer.start();
        java.sql.Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        // The default signature-portal group is found by shortname in the JSON group list; [^}]*
        // keeps the id and the shortname within one object.
        Matcher portal = Pattern.compile("\"emailgroupid\":(\\d+)[^}]*\"shortname\":\"SignaturePortal\"").matcher(admin.get("rest/v1/EMailTemplateGroup").body());
        assertTrue(portal.find(), "no default group of the signature portal");
        // Posting an existing emailgroupid with a new name and shortname makes a copied group; the
        // answer's emailgroupid is the new group.
        String group = value(admin.post("rest/v1/EMailTemplateGroup", Map.of("emailgroupid", portal.group(1), "name", "Screens group",
                "shortname", "Screens")), "emailgroupid");

        String details = page("rest/v1/EMailTemplateGroup/" + group);
        assertContains("<div id=\"emailgroup-details\" data-id=\"" + group + "\"", details);
        assertContains("<input name=\"name\" value=\"Screens group\">", details);
        assertContains("<form id=\"emailtemplate\"", page("rest/v1/EMailPattern/list?EMailGroup=" + group));

        // the signer's invitation in English: made unless the copied group brought it, then changed by its id
        Pattern english = Pattern.compile("\"emailtemplateid\":(\\d+)[^}]*\"languagecode\":\"en\"[^}]*\"emailpttrntypeid\":23,");
        Matcher found = english.matcher(admin.get("rest/v1/EMailPattern/list?EMailGroup=" + group).body());
        // Only when the copy lacks the English template of type 23 is one created, and then the
        // list is read again to get its id.
        if (!found.find()) {
            assertEquals(200, admin.postJson("rest/v1/EMailPattern", "{\"emailgroupid\":" + group
                    + ",\"emailpttrntypeid\":23,\"languagecode\":\"en\",\"subject\":\"Code\",\"body\":\"Code\"}").statusCode());
            found = english.matcher(admin.get("rest/v1/EMailPattern/list?EMailGroup=" + group).body());
            assertTrue(found.find(), "the stored template is not listed");
        }
        String template = found.group(1);
        // The change posts to the template's id and sends its type and language again with the new
        // subject and body.
        assertEquals(200, admin.post("rest/v1/EMailPattern/" + template, Map.of("subject", "Your screens code", "body", "Hello %NAME%",
                "emailpttrntypeid", "23", "languagecode", "en")).statusCode());
        // Filtering the list by group, pattern type and language opens that one template's edit
        // form.
        String templatePage = page("rest/v1/EMailPattern/list?EMailGroup=" + group + "&EMailPatternType=23&Language=en");
        assertContains("action=\"/rest/v1/EMailPattern/" + template + "\"", templatePage);
        assertContains("<input name=\"subject\" value=\"Your screens code\">", templatePage);
        // the placeholders of a template's text show as stored, the page's token is filled
        assertContains("<textarea name=\"body\">Hello %NAME%</textarea>", asShown(templatePage));
        // The CSRF token field must hold a value with no quote or percent sign, so an unfilled
        // %...% token fails the match. (?s) lets .* cross line breaks.
        assertTrue(templatePage.matches("(?s).*name=\"X-CSRF-token\" value=\"[^\"%]+\".*"), templatePage);
    }

    @Test
    void theLockTicketMailShowsItsPlaceholdersAsStored() throws Exception {
        AppContext context = TestServer.start();
        java.sql.Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        Matcher secsignid = Pattern.compile("\"emailgroupid\":(\\d+)[^}]*\"shortname\":\"SecSignID\"").matcher(admin.get("rest/v1/EMailTemplateGroup").body());
        assertTrue(secsignid.find(), "no default group of the SecSign ID");
        // The same subject is expected on the group page and on the filtered template page, both
        // read through asShown.
        String subject = "<input name=\"subject\" value=\"Lock %secsignid%\">";
        assertContains(subject, asShown(page("rest/v1/EMailTemplateGroup/" + secsignid.group(1))));
        // Filtering the group by pattern type 68 opens that one template, whose body keeps both
        // placeholders as stored.
        String template = page("rest/v1/EMailPattern/list?EMailGroup=" + secsignid.group(1) + "&EMailPatternType=68");
        assertContains(subject, asShown(template));
        assertContains("<textarea name=\"body\">Your ticket to lock %secsignid%: %ticket%</textarea>", asShown(template));
        assertTrue(template.matches("(?s).*name=\"X-CSRF-token\" value=\"[^\"%]+\".*"), template);
    }

    @Test
    void smsProviderSettingsAndAppUpdateMessagesAreStoredAndShown() throws Exception {
        // The SMS settings are sent as a form post and read back as the page's input values.
        assertEquals(200, admin.post("rest/v2/SmsProviderConfiguration", Map.of("webSmsAccessToken", "screens-token",
                "senderNameOrNmbr", "Screens", "webSmsMaxSmsPerMsg", "3")).statusCode());
        String sms = page("rest/v2/SmsProviderConfiguration");
        assertContains("<input name=\"webSmsAccessToken\" value=\"screens-token\">", sms);
        assertContains("<input name=\"senderNameOrNmbr\" value=\"Screens\">", sms);

        String message = value(admin.post("rest/v1/AppUpdateMessage", Map.of("mobiletype", "2", "enabled", "true", "minallowedos", "14.1.0",
                "appmsg", "Screens: please update.")), "appupdatemsgid");
        assertContains("<textarea name=\"appmsg\">Screens: please update.</textarea>", page("rest/v1/AppUpdateMessage/" + message));
    }

    @Test
    void aUsersContingentOpensForTheAdministratorAndItsManager() throws Exception {
        // The user is created and given status 1 before the contingent is assigned; the same user
        // later logs in as manager.
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "screens.boss", "newpwd", "Screens-Pass-123!")).statusCode());
        assertEquals(200, admin.post("rest/v1/SecSignId/screens.boss/status", Map.of("status", "1")).statusCode());
        Map<String, String> contingent = new HashMap<>(Map.of("username", "screens.boss", "name", "Screens package"));
        for (String kind : new String[] {"SimpleSig", "AdvancedSig", "AdvancedSeal", "QualifiedSealId", "QualifiedSig", "QualifiedSeal",
                "SimpleRmtSig", "AdvancedRmtSig", "QualifiedRmtSig", "QualifiedRmtSeal", "Identification", "Sms"}) {
            // Each kind yields two fields. The first is the kind with a lower-case first letter
            // holding its count, e.g. SimpleSig gives simpleSig=10, and every other kind gets 0.
            // The second is ul plus the kind, set to false.
            contingent.put(Character.toLowerCase(kind.charAt(0)) + kind.substring(1), kind.equals("SimpleSig") ? "10" : "0");
            contingent.put("ul" + kind, "false");
        }
        assertEquals(200, admin.post("rest/v2/UserContingentAssignment/Create", contingent).statusCode());

        String administration = page("rest/v2/UserContingentAssignment?username=screens.boss");
        // For this user the page shows an empty tenant id and data-exists true.
        assertContains("data-username=\"screens.boss\" data-tenantid=\"\" data-exists=\"true\"", administration);
        assertContains("<td>1 x Screens package</td>", administration);
        // 10 is the SimpleSig count assigned above.
        assertContains("<td>10</td>", administration);

        // ContingentTest.login opens a session as the new user, and that session, not the admin
        // one, fetches the manage and history pages.
        TestServer.Session boss = ContingentTest.login("screens.boss", "Screens-Pass-123!");
        HttpResponse<String> managed = boss.send("GET", "rest/v2/UserContingentPage/Manage", null, "text/html");
        assertEquals(200, managed.statusCode(), managed.body());
        assertContains("<div id=\"user-contingent-manage\" data-username=\"screens.boss\"", managed.body());
        assertContains("<span id=\"numberofusers\">1</span>", managed.body());
        assertContains("<td>1 x Screens package</td>", managed.body());
        HttpResponse<String> history = boss.send("GET", "rest/v2/UserContingentHistory/Manage", null, "text/html");
        assertEquals(200, history.statusCode(), history.body());
        // The assignment above leaves at least one history entry on the manager's history page.
        assertContains("<div class=\"user-contingent-history-entry\"", history.body());
    }

    @Test
    void thePaymentOverviewOffersAStoredPackage() throws Exception {
        // The payment settings go in first, with test keys, the test environment and user
        // contingents switched on.
        assertEquals(200, admin.post("rest/v2/StripeConfiguration", Map.of("stripeApiKeyTest", "sk_test_key",
                "webHookKeyTest", PaymentTest.WEBHOOK_SECRET, "liveEnv", "test", "userContEnabled", "true")).statusCode());
        // a package sent without its deactivation flag: an active one
        Map<String, String> template = new HashMap<>(Map.of("name", "SCREENS", "titlegerman", "Bildschirme", "titleenglish", "Screens",
                "cntngntpaytypeid", "3", "pricecurrency", "eur", "priceamount", "1500", "runtime", "1", "visibility", "1"));
        for (String kind : new String[] {"simplesig", "advancedsig", "advancedseal", "qualifiedsealid", "qualifiedsig", "qualifiedseal",
                "simplermtsig", "advancedrmtsig", "qualifiedrmtsig", "qualifiedrmtseal", "identification", "sms"}) {
            // Only simplesig gets a count, 5; every other kind gets 0.
            template.put(kind, kind.equals("simplesig") ? "5" : "0");
        }
        assertEquals(200, admin.post("rest/v2/UserContingentPaymentConfiguration/package", template).statusCode());

        String overview = page("rest/v2/UserContingentPayment");
        assertContains("<a href=\"/rest/v2/UserContingentPayment/SCREENS\">", overview);
        // The priceamount 1500 appears as 15,00 EUR, that is divided by 100 with a comma as
        // decimal separator.
        assertContains("15,00 EUR", overview);
    }

    @Test
    void portalSettingsOpenByTheirIdsAndTheSmtpAndApiPagesOpen() throws Exception {
        // The auto signature position is created by PUT with a JSON body whose flags are keys that
        // end in the chosen value, such as xalignment-left. The answer's autosigposid is its id.
        String position = value(admin.send("PUT", "rest/signatureportal/v1/SPAutoSigPos", "{\"searchphrase\":\"Screens signature:\","
                + "\"xalignment-left\":true,\"yalignment-bottom\":true,\"pagemode-last\":true,\"isautoseal-false\":true,\"wflactiontypeid\":1,"
                + "\"teasertext\":\"Sign here\",\"active\":true,\"sec-sp__auto-completion-false\":true}"), "autosigposid");
        assertContains("<span id=\"searchphrase\">Screens signature:</span>", page("rest/signatureportal/v1/SPAutoSigPos/" + position));
        // The list page shows the same position as a details block keyed by data-id.
        assertContains("<div id=\"autosigpos-details\" data-id=\"" + position + "\"", page("rest/signatureportal/v1/SPAutoSigPos"));

        String type = value(admin.post("rest/signatureportal/v1/SPMetaDataType", Map.of("shortname", "screens", "name", "Screens contract",
                "value", "none", "note", "Note", "datatypeid", "1", "inputlocationtype", "1")), "wflmetadatatypeid");
        // the list without an id and one type by its id, whatever the format asked for
        assertContains("\"name\":\"Screens contract\"", admin.get("rest/signatureportal/v1/SPMetaDataType").body());
        String typePage = page("rest/signatureportal/v1/SPMetaDataType/" + type);
        String typeDetails = "<div id=\"workflow-metadatatype-details\" data-id=\"" + type + "\">\n<span id=\"shortname\">screens</span>\n"
                + "<span id=\"name\">Screens contract</span>";
        assertContains(typeDetails, typePage);
        // The page for one type also holds the type's name in JSON form.
        assertContains("\"name\":\"Screens contract\"", typePage);
        assertContains(typeDetails, page("rest/signatureportal/v1/SPMetaDataType"));

        // document patterns and forms: each list shows its entries
        String pattern = value(admin.post("rest/signatureportal/v1/SPDocumentPattern", Map.of("name", "Screens annex", "wrkflcontextindex", "2")),
                "workfldocpatternid");
        String patternEntry = "data-id=\"" + pattern + "\" data-name=\"Screens annex\"";
        assertContains(patternEntry, page("rest/signatureportal/v1/SPDocumentPattern"));
        assertContains(">Screens annex</div>", page("rest/signatureportal/v1/SPDocumentPattern/" + pattern));
        // The form's title is a JSON object with one text per language code.
        String form = value(admin.postJson("rest/v1/Form", "{\"name\":\"Screens form\",\"title\":{\"en\":\"Screens\",\"de\":\"Bildschirme\"}}"), "formid");
        assertContains("<div id=\"forms\" data-id=\"" + form + "\">\n<span id=\"name\">Screens form</span>", page("rest/v1/Form"));

        // The first quoted number followed by an object in the JSON preset list is taken as a
        // preset id, so at least one preset must exist.
        Matcher preset = Pattern.compile("\"(\\d+)\":\\{").matcher(admin.get("rest/signatureportal/v1/SPWorkflowPreset").body());
        assertTrue(preset.find(), "no workflow preset");
        assertContains("<div id=\"workflow-preset-details\" data-id=\"" + preset.group(1) + "\"", page("rest/signatureportal/v1/SPWorkflowPreset/" + preset.group(1)));

        // The SMTP configuration page contains the sign configuration form, which posts to
        // SmtpSignConfiguration.
        assertContains("<form id=\"signconfig\" method=\"post\" action=\"/rest/v1/SmtpSignConfiguration\">", page("rest/v1/SmtpConfiguration"));

        // the description of the REST interface, a page drawn without a database connection
        String api = page("rest/v1/SecSignIdRestApi");
        assertContains("\"title\":\"SecSign ID REST Api\"", api);
        // The %lang% token must be filled on this page too.
        assertFalse(api.contains("%lang%"), api);
    }

    /** Submits the form of the page as a browser does: to its action, with its hidden fields and the given ones. */
    private static HttpResponse<String> submit(String page, String form, Map<String, String> fields) throws Exception {
        // The form is located by its id, and cutting at the first </form> after it keeps fields of
        // later forms out. A missing form or end tag makes indexOf return -1, and substring then
        // throws.
        String html = page.substring(page.indexOf("<form id=\"" + form + "\""));
        html = html.substring(0, html.indexOf("</form>"));
        Map<String, String> values = new HashMap<>(fields);
        // Hidden fields match only in this attribute order with double quotes. They are put after
        // the given fields, so a hidden field replaces a given field of the same name.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            values.put(hidden.group(1), hidden.group(2));
        }
        // The leading slash of the action is dropped, because admin.post is called with paths like
        // rest/v1/GroupTemplate everywhere in these tests.
        Matcher action = Pattern.compile("action=\"/([^\"]+)\"").matcher(html);
        assertTrue(action.find(), html);
        return admin.post(action.group(1), values);
    }

    @Test
    void groupTemplatesAreCreatedOnTheListPageAndChangedOnTheirDetails() throws Exception {
        // Each create goes through a freshly fetched list page, so each submit carries that page's
        // current hidden fields.
        String team = value(submit(page("rest/v1/GroupTemplate"), "grouptemplate", Map.of("grouptemplatename", "Screens team")), "id");
        String office = value(submit(page("rest/v1/GroupTemplate"), "grouptemplate", Map.of("grouptemplatename", "Screens office")), "id");
        assertNotEquals(team, office); // each submit of the create form makes a template of its own

        String details = page("rest/v1/GroupTemplate/" + team);
        assertContains("<div id=\"grouptemplate-details\" data-id=\"" + team + "\">\n<span id=\"name\">Screens team</span>", details);
        // The details page holds a form with the same id. After submitting it, the list shows the
        // team template under its new name with the same id, next to the untouched office
        // template.
        assertEquals(200, submit(details, "grouptemplate", Map.of("grouptemplatename", "Screens crew", "description", "Renamed")).statusCode());
        String list = page("rest/v1/GroupTemplate");
        assertContains("<div id=\"grouptemplate-details\" data-id=\"" + team + "\">\n<span id=\"name\">Screens crew</span>", list);
        assertContains("<div id=\"grouptemplate-details\" data-id=\"" + office + "\">\n<span id=\"name\">Screens office</span>", list);
    }

    @Test
    void theArchiveListsItsPortfoliosWithTheirValues() throws Exception {
        // A workflow portfolio is created first, and its id goes into the archive PUT, whose
        // answer gives archivePortfolioId.
        String portfolio = value(admin.post("rest/signatureportal/v1/SPWorkflow", Map.of("portfolioname", "Screens archive")), "portfolioid");
        String archive = value(admin.send("PUT", "rest/signatureportal/v1/SPArchive", "{\"portfolioId\":" + portfolio
                + ",\"fileId\":\"screens-archive\",\"ltaorgid\":1}"), "archivePortfolioId");
        // The JSON list is keyed by the archive id, and the fileId sent in the request comes back
        // under the key fileid.
        String json = admin.get("rest/signatureportal/v1/SPArchive").body();
        assertContains("\"" + archive + "\":{", json);
        assertContains("\"fileid\":\"screens-archive\"", json);
        // The archive page ties the archive id to the portfolio id and the file id in one details
        // block.
        assertContains("<div id=\"archive-portfolio-details\" data-id=\"" + archive + "\" data-workflowportfolioid=\"" + portfolio
                + "\" data-fileid=\"screens-archive\">", page("rest/signatureportal/v1/SPArchive"));
    }
}
