/*
 * Integration tests that drive a running server over HTTP through one administrator session,
 * covering workflow presets, document patterns, procuration supplements, page rendering, QR
 * annotations, remote signature providers, smartcards and an identity provider's permission run.
 * Each test first enables the rights its endpoints need through PortalJobsTest.licence or
 * TestServer.licence, then creates what it needs through REST calls and reads ids back with
 * PortalJobsTest.value. Rendering tests build a small PDF with PDFBox and check pixels of the
 * returned image, and the QR test decodes an image with ZXing. Two tests start an HttpServer on
 * the loopback address that answers the calls the program makes outward, and they record each
 * request for later assertions. The session is shared, so records created by one test stay on the
 * server for the others.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Pages and settings of the signature portal, reached over HTTP as their users reach them. */
class PortalJobs2Test {

    /**
     * Prefix of the signature portal REST paths, relative to the server's base URL; it ends with a
     * slash because ids and resource names are appended straight after it.
     */
    private static final String SP = "rest/signatureportal/v1/";

    /**
     * Opened once before any test and used by all of them, so every call runs with the
     * administrator's rights unless a test builds its own request.
     */
    private static TestServer.Session admin;

    /**
     * Runs once before all tests; it must be static because JUnit calls it before any instance
     * exists under the default lifecycle.
     */
    @BeforeAll
    static void login() throws Exception {
        admin = TestServer.adminSession();
    }

    /**
     * Switches the ad hoc preset on, then opens its editor page and expects the preset's id in the
     * page's data-wfpresetid attribute.
     */
    @Test
    void thePresetEditorOpensWithItsPreset() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
                "signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", "signatureportal.v1.SPWorkflow.startWorkflow");
        // the organisation's preset of ad hoc workflows, switched on
        String preset = PortalJobsTest.value(admin.get(SP + "SPWorkflowPreset/AdhocSignatureWorkflowPreset"), "id");
        // The body names the field to change in "update" and passes the new status as the string
        // "1".
        HttpResponse<String> on = admin.send("PUT", SP + "SPWorkflowPreset/" + preset, "{\"update\":\"status\",\"status\":\"1\"}");
        assertEquals(200, on.statusCode(), on.body());

        HttpResponse<String> page = PortalPagesTest.page(admin, SP + "ui/SignatureWorkflowPresetEditor/" + preset);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("data-wfpresetid=\"" + preset + "\""), page.body());
    }

    /**
     * Restricts the preset to the SysAdmin group and expects the editor to open all the same,
     * since the administrator belongs to that group.
     */
    @Test
    void thePresetEditorOpensForAMemberOfThePresetsUserGroup() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
                "signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", "signatureportal.v1.SPWorkflow.startWorkflow",
                "v1.GenericUserGroup.getGenericUserGroupList");
        String preset = PortalJobsTest.value(admin.get(SP + "SPWorkflowPreset/AdhocSignatureWorkflowPreset"), "id");
        assertEquals(200, admin.send("PUT", SP + "SPWorkflowPreset/" + preset, "{\"update\":\"status\",\"status\":\"1\"}").statusCode());
        // the preset only for the administrators' group, of which the administrator is a member
        Matcher sysAdmin = Pattern.compile("\"id\":(\\d+),\\s*\"genusergroupname\":\"SysAdmin\"").matcher(admin.get("rest/v1/GenericUserGroup").body());
        assertTrue(sysAdmin.find());
        // Replaces the preset's group list with this single group id.
        assertEquals(200, admin.send("PUT", SP + "SPWorkflowPreset/" + preset, "{\"genericgroupids\":[" + sysAdmin.group(1) + "]}").statusCode());

        HttpResponse<String> page = PortalPagesTest.page(admin, SP + "ui/SignatureWorkflowPresetEditor/" + preset);
        assertEquals(200, page.statusCode(), page.body());
    }

    /**
     * After switching the preset on, its details must report status "1" as a string, as value()
     * returns it.
     */
    @Test
    void aPresetSwitchedOnIsListedWithItsStatusOn() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
                "signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails");
        String preset = PortalJobsTest.value(admin.get(SP + "SPWorkflowPreset/AdhocSignatureWorkflowPreset"), "id");
        assertEquals(200, admin.send("PUT", SP + "SPWorkflowPreset/" + preset, "{\"update\":\"status\",\"status\":\"1\"}").statusCode());

        HttpResponse<String> details = admin.get(SP + "SPWorkflowPreset/" + preset);
        assertEquals(200, details.statusCode(), details.body());
        assertEquals("1", PortalJobsTest.value(details, "status"), details.body());
    }

    /**
     * Reads the advanced preset through its name in the path rather than an id and expects
     * signature type "8".
     */
    @Test
    void aPresetOfAdvancedSignaturesKeepsItsSignatureType() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails");
        HttpResponse<String> details = admin.get(SP + "SPWorkflowPreset/AdvancedSignatureWorkflowPreset");
        assertEquals(200, details.statusCode(), details.body());
        assertEquals("8", PortalJobsTest.value(details, "sigType"), details.body());
    }

    /**
     * Creates a pattern with context index 3, renames it with a body that leaves the index out,
     * and expects the index to stay 3.
     */
    @Test
    void aDocumentPatternRenamedWithoutAnIndexKeepsItsIndex() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern",
                "signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern",
                "signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails");
        String pattern = PortalJobsTest.value(admin.post(SP + "SPDocumentPattern", Map.of("name", "Third annex", "wrkflcontextindex", "3")),
                "workfldocpatternid");
        // A POST to the pattern's own id path is the update; the first POST, to the collection
        // path, was the creation.
        HttpResponse<String> renamed = admin.post(SP + "SPDocumentPattern/" + pattern, Map.of("name", "Third annex, renamed"));
        assertEquals(200, renamed.statusCode(), renamed.body());

        HttpResponse<String> details = admin.get(SP + "SPDocumentPattern/" + pattern);
        assertEquals(200, details.statusCode(), details.body());
        assertEquals("3", PortalJobsTest.value(details, "wrkflcontextindex"), details.body());
    }

    /**
     * The path carries two name/value pairs, EMailGroupTypeId 3 and Type 3; only the status is
     * checked.
     */
    @Test
    void theReadPageOfDocumentPatternsAnswersTheEMailGroupsOfItsFourPathParameters() throws Exception {
        PortalJobsTest.licence("v1.EMailTemplateGroup.getEMailGroupList");
        HttpResponse<String> read = admin.get(SP + "SignaturePortalDocPatternRead/EMailGroupTypeId/3/Type/3");
        assertEquals(200, read.statusCode(), read.body());
    }

    @Test
    void aDocumentPatternIsNotCreatedWithoutItsRight() throws Exception {
        // Only the details right is enabled here, so the creation right is missing and the POST
        // must be refused with 403.
        PortalJobsTest.licence("signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails");
        assertEquals(403, admin.post(SP + "SPDocumentPattern", Map.of("name", "Fourth annex", "wrkflcontextindex", "4")).statusCode());
    }

    /**
     * Reads the QR annotation's image, decodes the link it encodes, checks that link, then opens
     * it and expects a preview holding a title element.
     */
    @Test
    void theQrAnnotationCarriesTheQrCodeOfThePreviewThatItsLinkOpens() throws Exception {
        TestServer.licence("signaturePortal", "process.welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList");
        HttpResponse<String> annotations = admin.get("rest/v1/SignatureAnnotation");
        assertEquals(200, annotations.statusCode(), annotations.body());
        // [^{}]* keeps the match inside one JSON object, so it takes the first annotation of type
        // 7 whose signimage follows sigannottypeid within that object.
        Matcher qr = Pattern.compile("\"sigannottypeid\":7,[^{}]*\"signimage\":\"([^\"]+)\"").matcher(annotations.body());
        assertTrue(qr.find(), annotations.body());
        // signimage holds Base64 image bytes; ImageIO picks the decoder from the bytes themselves.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.group(1))));
        // Packs the whole image into ARGB ints, row by row with a stride of the width, which is
        // the layout RGBLuminanceSource reads.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        // HybridBinarizer turns luminance into black and white bits; QRCodeReader decodes them,
        // and getText gives the encoded URL.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))))
                .getText();
        assertEquals(TestServer.baseUrl() + SP + "QR/PREVIEW", link);

        // The link is absolute, so the base URL is cut off to get the relative path that the
        // session's get expects.
        HttpResponse<String> preview = admin.get(link.substring(TestServer.baseUrl().length()));
        assertEquals(200, preview.statusCode(), preview.body());
        assertTrue(preview.body().contains("\"type\":\"title\""), preview.body());
    }

    /**
     * Creates a portfolio by posting a workflow with a name, then opens the collection editor with
     * an unknown cid and that portfolio's pid; the page must hold the mount element and the
     * portfolio's id.
     */
    @Test
    void theCollectionEditorOpensForAPortfolio() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPPortfolio.updatePortfolio");
        String portfolio = PortalJobsTest.value(admin.post(SP + "SPWorkflow", Map.of("portfolioname", "Collection")), "portfolioid");
        HttpResponse<String> page = PortalPagesTest.page(admin, SP + "ui/SignatureCollectionEditor?cid=unknown&pid=" + portfolio);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<div id=\"signature-collection\"></div>"), page.body());
        assertTrue(page.body().contains("data-portfolioid=\"" + portfolio + "\""), page.body());
    }

    /**
     * Uploads a one-page PDF and checks the image that the document data endpoint renders from it.
     */
    @Test
    void aDocumentPageIsDrawnByTheProgramsOwnPdfRenderer() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");
        // a page of 200 x 100 points with a black square of 50 points at its lower left corner
        byte[] pdf;
        // Both resources close at the end of the block; the bytes are copied into pdf before that
        // happens.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Sizes are in PDF points, 200 wide and 100 high, with the origin at the lower left.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            // The content stream must be closed before save, or its drawing would not be written
            // into the page.
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // In PDF coordinates the rectangle from (0,0) with side 50 sits in the lower left
                // corner.
                content.addRect(0, 0, 50, 50);
                content.fill();
            }
            document.save(out);
            pdf = out.toByteArray();
        }
        String portfolio = PortalJobsTest.value(admin.post(SP + "SPWorkflow", Map.of("portfolioname", "Pages")), "portfolioid");
        // Sends the portfolio id as a form field and the PDF bytes as the file part named
        // "document".
        String documentId = PortalJobsTest.value(admin.postMultipart(SP + "SPWorkflowDocument", Map.of("portfolioid", portfolio), Map.of("document", pdf)), "id");

        // Page=0 is the first page and scale=2 doubles the size, so 200 x 100 points become 400 x
        // 200 pixels; the body is taken as bytes because it is an image.
        HttpResponse<byte[]> page = admin.send("GET", SP + "SPDocumentData/" + documentId + "?Page=0&scale=2", null, null,
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, page.statusCode(), () -> new String(page.body()));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(page.body()));
        assertEquals(400, image.getWidth());
        assertEquals(200, image.getHeight());
        // Image rows grow downward, so the square (PDF y 0 to 50) lands in pixel columns 0 to 99
        // and rows 100 to 199, which contain (20,180). & 0xFF keeps the blue channel, and below 64
        // means dark.
        assertTrue((image.getRGB(20, 180) & 0xFF) < 64, "the square is black");
        // (300,50) lies far right of and above the square; a blue value above 192 means light.
        assertTrue((image.getRGB(300, 50) & 0xFF) > 192, "the rest of the page is white");
    }

    /**
     * Creates a type 7 provider whose base URL points at a local service, then a type 3 provider
     * with fixed URLs, and expects both in the list.
     */
    @Test
    void remoteSignatureProvidersAreCreatedAgainstTheirServiceAndListed() throws Exception {
        String rights = "process.welroren.secsignid.rest.v1.RemoteSignatureProvider.";
        TestServer.licence("signaturePortal", "remoteSignature", rights + "createRemoteSignatureProvider", rights + "getRemoteSignatureProviderList");
        // the provider's service of the cloud signature consortium API: its info document
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, and the URL below reads back the port it
        // chose.
        HttpServer csc = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + csc.getAddress().getPort() + "/api";
        // Records each request as method and URI and answers with an info document whose logo and
        // oauth2 URLs point back at the same base.
        csc.createContext("/api/csc/v2/info", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] info = ("{\"name\":\"Cloud signer\",\"logo\":\"" + base + "/logo.png\",\"description\":\"CSC test service\","
                    + "\"oauth2\":\"" + base + "\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact length goes out with the headers before the body is written, and close
            // ends the exchange.
            exchange.sendResponseHeaders(200, info.length);
            exchange.getResponseBody().write(info);
            exchange.close();
        });
        csc.start();
        try {
            HttpResponse<String> cloud = admin.post("rest/v1/RemoteSignatureProvider", Map.of("remotesigprovtypeid", "7", "remotesigprovname", "Cloud",
                    "cloudsigcbaseurl", base, "cloudsigcaccountid", "account-1", "mabredirecturi", TestServer.baseUrl() + "csc",
                    "mabclientid", "client-1", "mabclientsecret", "secret-1"));
            assertEquals(200, cloud.statusCode(), cloud.body());
            // Creating the provider must have made exactly one call to the service, a POST to its
            // info path.
            assertEquals(List.of("POST /api/csc/v2/info"), asked);
        } finally {
            // Stops at once without waiting for exchanges; in finally, so the port is released
            // even when an assertion fails.
            csc.stop(0);
        }
        // This provider has no local service behind it and is created from its form fields alone.
        HttpResponse<String> swiss = admin.post("rest/v1/RemoteSignatureProvider", Map.of("remotesigprovtypeid", "3", "remotesigprovname", "All-in signing",
                "signurl", "https://ais.example.org/sign", "pendingurl", "https://ais.example.org/pending", "verifyevidenceurl",
                "https://ais.example.org/evidence", "mabwellknownurl", "https://mab.example.org/.well-known", "mabeidas", "true", "signunit", "1"));
        assertEquals(200, swiss.statusCode(), swiss.body());

        HttpResponse<String> list = admin.get("rest/v1/RemoteSignatureProvider");
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("\"remotesigprovname\":\"Cloud\"") && list.body().contains("\"remotesigprovname\":\"All-in signing\""), list.body());
        // The cloud provider's base URL must come back as given, and some entry must be enabled.
        assertTrue(list.body().contains("\"cloudsigcbaseurl\":\"" + base + "\"") && list.body().contains("\"enabled\":true"), list.body());
    }

    /**
     * Registers two cards for one user, lists them all, filters by serial number, and then lists
     * them as a PIN account of the administrators' group.
     */
    @Test
    void smartcardsAreListedByTheAdministratorByAPinAccountAndBySerialNumber() throws Exception {
        String rights = "process.welroren.secsignid.rest.v2.Smartcard.";
        String v1 = "process.welroren.secsignid.rest.v1.";
        TestServer.licence("smartcard", rights + "getSmartcardList", rights + "getCompleteSmartcardList", rights + "registerSmartcard",
                v1 + "SmartcardProfile.createSmartcardProfile", v1 + "GenericUserGroup.getGenericUserGroupList", v1 + "RegistrationAuthority.createRegistrationAuthority",
                v1 + "RegistrationAuthority.updateRegistrationAuthority", v1 + "RegistrationAuthority.getRegistrationAuthorityDetails",
                v1 + "SecSignId.createSecSignId", v1 + "PINAccount.createPINAccount", v1 + "UserGroup.getGroupList");
        // a smartcard profile of a registration authority that the administrators' group runs
        String profile = PortalJobsTest.value(admin.post("rest/v1/SmartcardProfile", Map.of("profilename", "Staff cards", "tokenlabel", "Staff",
                "userpinlen", "6", "genrandomuserpin", "false")), "smartcardprofileid");
        Matcher sysAdmin = Pattern.compile("\"id\":(\\d+),\\s*\"genusergroupname\":\"SysAdmin\"").matcher(admin.get("rest/v1/GenericUserGroup").body());
        assertTrue(sysAdmin.find());
        // The registration authority is run by the SysAdmin group found just above; postJson sends
        // the body as JSON.
        String office = PortalJobsTest.value(admin.postJson("rest/v1/RegistrationAuthority", "{\"name\":\"Card office\",\"adminusergroupid\":"
                + sysAdmin.group(1) + "}"), "registauthid");
        // "update" selects the relation to change, here linking the new profile to the office.
        assertEquals(200, admin.postJson("rest/v1/RegistrationAuthority/" + office, "{\"update\":\"smartcardprofiles\",\"smartcardprofileids\":["
                + profile + "]}").statusCode());
        // Creates the user the cards are registered for; the response is not checked.
        admin.post("rest/v1/SecSignId", Map.of("secsignid", "cardholder", "newpwd", "Card-Holder-Secret!2026"));
        // Two serial numbers, so that the filter below can be shown to keep one and drop the
        // other.
        for (String serial : new String[] {"SN-4711", "SN-0815"}) {
            HttpResponse<String> card = admin.post("rest/v2/Smartcard", Map.of("smartcardusername", "cardholder", "scserialnumber", serial,
                    "scmanufacturer", "Cards Inc.", "scmodel", "C1", "smartcardprofileid", profile));
            assertEquals(200, card.statusCode(), card.body());
        }

        String all = admin.get("rest/v2/Smartcard").body();
        assertTrue(all.contains("\"serialnumber\":\"SN-4711\"") && all.contains("\"serialnumber\":\"SN-0815\""), all);
        // The filter 4711 is part of the serial number, yet SN-4711 must match while SN-0815 must
        // not.
        String filtered = admin.get("rest/v2/Smartcard?scSerNumFilter=4711").body();
        assertTrue(filtered.contains("\"serialnumber\":\"SN-4711\"") && !filtered.contains("SN-0815"), filtered);

        // a PIN account of the administrators' group (which no page of the program edits for PIN accounts)
        String pinUser = PortalJobsTest.value(admin.post("rest/v1/PINAccount", Map.of("name", "cardpin", "pin", "card-pin-1")), "useridid");
        // The user group list uses another shape, with name before id, so it needs its own
        // pattern.
        Matcher sysAdminGroup = Pattern.compile("\"name\":\"SysAdmin\",[^{}]*\"id\":(\\d+)").matcher(admin.get("rest/v1/UserGroup").body());
        assertTrue(sysAdminGroup.find());
        // The role row is written straight to the database through the DAO on a connection of the
        // application context and committed, so the server sees it on the next request.
        AppContext context = TestServer.start();
        java.sql.Connection connection = context.openConnection();
        try {
            welroren.user.bo.UserRole role = new welroren.user.bo.UserRole();
            role.setUserGroupId(Long.valueOf(sysAdminGroup.group(1)));
            role.setUserIdId(Long.valueOf(pinUser));
            new UserRoleDao2(context, null).insert(role, connection);
            context.commit(connection);
        } finally {
            // In finally, so the connection is closed even if the insert or commit throws.
            context.closeConnection(connection);
        }
        // Basic credentials are the Base64 of "name:pin", here of the PIN account just created.
        String credentials = Base64.getEncoder().encodeToString("cardpin:card-pin-1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A fresh client without the admin session, so only the Basic header identifies the
        // caller.
        HttpResponse<String> byPin = TestServer.get(TestServer.client(), "rest/v2/Smartcard", "Accept", "application/json", "Authorization", "Basic " + credentials);
        assertEquals(200, byPin.statusCode(), byPin.body());
        assertTrue(byPin.body().contains("\"serialnumber\":\"SN-0815\""), byPin.body());
    }

    /**
     * Starts a local service on a configured port, runs the permission test of an identity
     * provider against it, and checks both the reported results and the requests that arrived.
     */
    @Test
    void theIdentityProvidersGraphRunReadsUsersAndGroupsOfTheGraphSetting() throws Exception {
        TestServer.licence("process.welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider");
        // the Graph API of the settings and the provider's token endpoint on this machine
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer graph = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TestServer.port("test.graph.port")), 0);
        // One handler for every path: /token answers with a bearer token, and any other path with
        // a one-item list whose displayName is the last path segment, so /v1.0/users gives
        // "users". The Authorization header is recorded except on the token call.
        graph.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean token = path.equals("/token");
            asked.add(exchange.getRequestMethod() + " " + path + " " + (token ? "" : exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] answer = (token ? "{\"access_token\":\"graph-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
                    : "{\"value\":[{\"id\":\"1\",\"displayName\":\"" + path.substring(path.lastIndexOf('/') + 1) + "\"}]}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        graph.start();
        String base = "http://127.0.0.1:" + TestServer.port("test.graph.port");
        HttpResponse<String> run;
        try {
            // Passes the provider's settings as query parameters, with the authorisation and token
            // URLs pointing at the local service.
            run = admin.get("rest/v1/OidcIdentityProvider/TestPermissions?name=Entra&graphAPI=true&authorizationUrl=" + base + "/authorize&tokenUrl="
                    + base + "/token&clientId=app&clientSecret=app-secret");
        } finally {
            // Stopped before the assertions; the recorded requests stay in asked.
            graph.stop(0);
        }
        assertEquals(200, run.statusCode(), run.body());
        // The answer maps each URL it tried, including its $top=1 query, to "Success".
        assertTrue(run.body().contains("\"" + base + "/v1.0/users?$top=1\":\"Success\"")
                && run.body().contains("\"" + base + "/v1.0/groups?$top=1\":\"Success\""), run.body());
        // containsAll, so other requests such as the token call do not fail the check; both reads
        // must carry the token from /token.
        assertTrue(asked.containsAll(List.of("GET /v1.0/users Bearer graph-token", "GET /v1.0/groups Bearer graph-token")), asked.toString());
    }

    /**
     * Creates two supplements, orders the second before the first, edits the first, and expects it
     * still at position 1 under its new short name.
     */
    @Test
    void procurationSupplementsKeepTheirOrderWhenOneIsEdited() throws Exception {
        String rights = "signatureportal.v1.SPProcuration.";
        PortalJobsTest.licence(rights + "createProcurationAbbreviation", rights + "updateProcurationAbbreviation",
                rights + "getProcurationAbbreviationList");
        String first = PortalJobsTest.value(admin.send("PUT", SP + "SPProcuration", "{\"shortname\":\"ppa\",\"displayname\":\"per procura\"}"), "id");
        String second = PortalJobsTest.value(admin.send("PUT", SP + "SPProcuration", "{\"shortname\":\"i.V.\",\"displayname\":\"in Vertretung\"}"), "id");
        // Positions count from zero, so the order array puts second at index 0 and first at index
        // 1.
        assertEquals(200, admin.send("PUT", SP + "SPProcuration", "{\"order\":[" + second + "," + first + "]}").statusCode());

        HttpResponse<String> edited = admin.send("PUT", SP + "SPProcuration/" + first, "{\"shortname\":\"ppa.\",\"displayname\":\"per procura\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        String list = admin.get(SP + "SPProcuration").body();
        // [^}]* keeps the match inside one supplement's object, so the index and the short name
        // must belong to the same entry.
        assertTrue(Pattern.compile("\"procurepttrnindex\":1,[^}]*\"shortname\":\"ppa.\"").matcher(list).find(), list);
    }

    /**
     * Links one supplement to two user groups and expects its details to carry an object keyed by
     * each group's id.
     */
    @Test
    void aProcurationSupplementShowsEachUserGroupThatItIsLinkedTo() throws Exception {
        String rights = "signatureportal.v1.SPProcuration.";
        PortalJobsTest.licence(rights + "createProcurationAbbreviation", rights + "updateProcurationAbbreviation",
                rights + "getProcurationAbbreviationDetails", "v1.GenericUserGroup.getGenericUserGroupList");
        // Takes the first two groups of the list, so at least two must exist or the second find
        // fails.
        Matcher group = Pattern.compile("\"id\":(\\d+),\\s*\"genusergroupname\"").matcher(admin.get("rest/v1/GenericUserGroup").body());
        assertTrue(group.find());
        String first = group.group(1);
        assertTrue(group.find());
        String second = group.group(1);
        String supplement = PortalJobsTest.value(admin.send("PUT", SP + "SPProcuration", "{\"shortname\":\"i.A.\",\"displayname\":\"im Auftrag\"}"), "id");
        HttpResponse<String> linked = admin.send("PUT", SP + "SPProcuration/" + supplement, "{\"genericgroupids\":[" + first + "," + second + "]}");
        assertEquals(200, linked.statusCode(), linked.body());

        HttpResponse<String> details = admin.get(SP + "SPProcuration/" + supplement);
        assertEquals(200, details.statusCode(), details.body());
        assertTrue(details.body().contains("\"" + first + "\":{") && details.body().contains("\"" + second + "\":{"), details.body());
    }

    /**
     * Same page and square as the upright rendering test, but the page is marked as turned, and
     * the image must come out turned as well.
     */
    @Test
    void aPageTurnedByItsRotateEntryIsDrawnTurned() throws Exception {
        PortalJobsTest.licence("signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails");
        // a page of 200 x 100 points, shown turned clockwise by 90 degrees, with a black square of 50
        // points at its lower left corner
        byte[] pdf;
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            // The rotation only changes how the page is shown; the rectangle below is still drawn
            // in unturned page coordinates.
            page.setRotation(90);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 0, 50, 50);
                content.fill();
            }
            document.save(out);
            pdf = out.toByteArray();
        }
        String portfolio = PortalJobsTest.value(admin.post(SP + "SPWorkflow", Map.of("portfolioname", "Turned")), "portfolioid");
        String documentId = PortalJobsTest.value(admin.postMultipart(SP + "SPWorkflowDocument", Map.of("portfolioid", portfolio), Map.of("document", pdf)), "id");

        HttpResponse<byte[]> page = admin.send("GET", SP + "SPDocumentData/" + documentId + "?Page=0&scale=2", null, null,
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, page.statusCode(), () -> new String(page.body()));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(page.body()));
        // Turned, the page shows 100 x 200 points, so at scale 2 the image is 200 pixels wide and
        // 400 high.
        assertEquals(200, image.getWidth());
        assertEquals(400, image.getHeight());
        // A clockwise quarter turn moves the lower left corner to the upper left, so the square
        // covers pixels 0 to 99 in both directions, which contain (20,20).
        assertTrue((image.getRGB(20, 20) & 0xFF) < 64, "the square is black at the upper left");
        // (150,300) lies well right of and below the square, on blank page.
        assertTrue((image.getRGB(150, 300) & 0xFF) > 192, "the rest of the page is white");
    }
}
