/*
 * Drives mail end to end through a started server. Each test sends over a raw SMTP socket (Client)
 * to a gateway port looked up by property name. It then either waits in TestServer's MailSink for
 * the forwarded mail or reads the mailbox and template state back over REST with an admin session.
 * send and sendRaw open a Client, which reads the greeting and, when asked for TLS, does EHLO and
 * STARTTLS before any envelope command. The sink never drops a mail and await returns the first
 * match, so each test uses recipients or text of its own to avoid matching a mail another test
 * left behind.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

/**
 * The mail jobs through the started server: mails in through the SMTP gateways (STARTTLS with the
 * server name of the first organisation first, as the gateways require), out to the outside mail
 * server (TestServer's mail sink); the inbox and the mail templates through the REST interface.
 */
class MailJobsTest {

    /**
     * Prefix of REST operation names given to TestServer.licence; a method name is appended, as in
     * TEMPLATE + "createWorkflowTemplate", and TEMPLATE below works the same way.
     */
    private static final String MAILBOX = "process.welroren.secsignid.rest.mailbox.v1.Email.";
    private static final String TEMPLATE = "process.welroren.secsignid.rest.signatureportal.v1.SPTemplate.";

    @Test
    void theStartSendsItsMailToTheAdministrator() throws Exception {
        TestServer.start();
        // The filter on " started" keeps any other mail to the administrator's address from being
        // taken as the startup mail.
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("admin@example.org") && m.data().contains(" started"));
        assertNotNull(mail, "no startup mail");
        assertEquals("server@example.org", mail.from());
    }

    @Test
    void signingGatewayForwardsAMailThatNoRuleMatchesAsItCame() throws Exception {
        TestServer.start();
        // The 250 is the reply to the end of the data, so the gateway has taken the mail; delivery
        // to the sink happens later, hence the await below.
        assertEquals(250, send("secappserver.smtp.port", "carol@example.org", "dave@example.org",
                "Subject: Minutes\r\n\r\nThe minutes of the meeting."));
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("dave@example.org"));
        assertNotNull(mail, "the mail did not arrive");
        // Header and body must arrive unchanged, and the envelope sender is kept as it was given.
        assertTrue(mail.data().contains("Subject: Minutes\r\n") && mail.data().contains("The minutes of the meeting."), mail.data());
        assertEquals("carol@example.org", mail.from());
    }

    @Test
    void signingGatewaySignsTheMailsOfItsRuleWithTheSendersKey() throws Exception {
        // Each call uses a new recipient, so the await inside signedByGateway finds this pass's
        // mail and not the one of the pass before.
        for (int i = 1; i <= 2; i++) {
            String mail = signedByGateway("buyer" + i + "@example.org");
            // The signed output must be multipart/signed with a PKCS#7 protocol, keep the plain
            // body after its blank line, and carry a detached smime.p7s part.
            assertTrue(mail.contains("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\""), mail);
            assertTrue(mail.contains("\r\n\r\nOrder for buyer" + i + "@example.org.\r\n"), mail);
            assertTrue(mail.contains("Content-Type: application/pkcs7-signature; name=\"smime.p7s\""), mail);
        }
    }

    @Test
    void checkGatewayMarksASignedMailValidAndATamperedOneInvalid() throws Exception {
        String signed = signedByGateway("seller@example.org");
        // The signed mail already holds its From and To headers, so it goes through sendRaw; send
        // would add them a second time.
        assertEquals(250, sendRaw("secappserver.smtp.sigcheck.port", "alice@example.org", "checked@example.org", signed));
        // Replacing body text after signing keeps the MIME structure but makes the signature no
        // longer match; the gateway still takes the mail (250) and only marks it.
        assertEquals(250, sendRaw("secappserver.smtp.sigcheck.port", "alice@example.org", "tampered@example.org",
                signed.replace("Order for seller", "Order for nobody")));
        MailSink.Mail valid = TestServer.mailSink().await(m -> m.to().contains("checked@example.org"));
        assertNotNull(valid, "the checked mail did not arrive");
        // The check result is shown as a tag in front of the original subject, here Order.
        assertTrue(valid.data().contains("Subject: [Sig OK] Order\r\n"), valid.data());
        MailSink.Mail invalid = TestServer.mailSink().await(m -> m.to().contains("tampered@example.org"));
        assertNotNull(invalid, "the tampered mail did not arrive");
        assertTrue(invalid.data().contains("Subject: [Sig INVALID] Order\r\n"), invalid.data());
    }

    /**
     * A mail of alice@example.org to the recipient as the signing gateway sends it on: the test
     * CA is trusted, alice's key store uploaded as her soft sign unit, and the rule signs her
     * mails as a whole (mode 2).
     */
    private static String signedByGateway(String to) throws Exception {
        // Each call sets the licence, the trust, the key store and the rule again, so the helper
        // needs no setup from another test and can run in any order.
        TestServer.Session admin = TestServer.adminSession();
        String tc = "process.welroren.secsignid.rest.v1.TrustCenter.";
        TestServer.licence("smtpSign", "smtpSigcheck", "process.welroren.secsignid.rest.v1.SmtpSignConfiguration.updateSmtpSignConfiguration",
                "process.welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", tc + "getTrustCenterDetails",
                tc + "getTrustCenterList", tc + "updateTrustCenter");
        PkiJobsTest.trustTestCa(admin);
        // The PIN goes as a form field next to the key store file, which is sent in the field
        // named cert.
        HttpResponse<String> unit = admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", PkiJobsTest.resource("alice.p12"));
        assertEquals(200, unit.statusCode(), unit.body());
        // The one sign condition matches on the sender address, and no encryption condition is
        // given.
        HttpResponse<String> rules = admin.postJson("rest/v1/SmtpSignConfiguration",
                "{\"signconditions\":[{\"emailaddress\":\"sender=alice@example.org\",\"signaturemode\":2}],\"encryptionconditions\":[]}");
        assertEquals(200, rules.statusCode(), rules.body());
        // The body text names the recipient, so callers can find their own order text in the
        // signed output (as the loop above checks).
        assertEquals(250, send("secappserver.smtp.port", "alice@example.org", to,
                "Subject: Order\r\nMIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nOrder for " + to + "."));
        // The await matches on the recipient only, which is why each caller passes a recipient of
        // its own.
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains(to));
        assertNotNull(mail, "the signed mail did not arrive");
        assertEquals("alice@example.org", mail.from());
        return mail.data();
    }

    @Test
    void mailsToAnInboxAddressAreListedInTheMailbox() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("smtpInbox", TEMPLATE + "createWorkflowTemplate", TEMPLATE + "updateWorkflowTemplate",
                MAILBOX + "getEmailList");
        // The template's mailinboxaddress is the address whose mails the inbox gateway lists for
        // it.
        HttpResponse<String> template = admin.postJson("rest/signatureportal/v1/SPTemplate", "{\"shortname\":\"Contracts by mail\","
                + "\"name\":\"Contracts by mail\",\"mailinboxaddress\":\"contracts@inbox.example.org\",\"createdAutoSigPosForTemplate\":[]}");
        assertEquals(200, template.statusCode(), template.body());

        // Two mails with numbered subjects, so the list must show both and not just the latest.
        for (int i = 1; i <= 2; i++) {
            assertEquals(250, send("secappserver.smtp.inbox.port", "erin@example.org", "contracts@inbox.example.org",
                    "Subject: Contract " + i + "\r\n\r\nContract number " + i + "."));
        }
        // There is no wait between the last 250 reply and this request, so the test expects the
        // mail to be listed once the gateway has confirmed the data.
        HttpResponse<String> list = admin.get("rest/mailbox/v1/Email");
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("\"subject\":\"Contract 1\"") && list.body().contains("\"subject\":\"Contract 2\""), list.body());
    }

    @Test
    void aMailToSeveralRecipientsIsListedForTheInboxOfALaterOne() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("smtpInbox", TEMPLATE + "createWorkflowTemplate", TEMPLATE + "updateWorkflowTemplate",
                MAILBOX + "getEmailList");
        HttpResponse<String> template = admin.postJson("rest/signatureportal/v1/SPTemplate", "{\"shortname\":\"Offers by mail\","
                + "\"name\":\"Offers by mail\",\"mailinboxaddress\":\"offers@inbox.example.org\",\"createdAutoSigPosForTemplate\":[]}");
        assertEquals(200, template.statusCode(), template.body());

        // the first recipient has no inbox
        try (Client client = new Client("secappserver.smtp.inbox.port", true)) {
            // The envelope is written by hand to give two recipients; both are accepted with 250
            // even though only the second has an inbox.
            client.command("EHLO client.example.org", 250);
            client.command("MAIL FROM:<erin@example.org>", 250);
            client.command("RCPT TO:<sales@example.org>", 250);
            client.command("RCPT TO:<offers@inbox.example.org>", 250);
            client.command("DATA", 354);
            // The data ends in CRLF and a lone dot, the end of the mail; expected 0 takes any
            // code, and the assert then requires 250.
            assertEquals(250, client.command("From: erin@example.org\r\nTo: sales@example.org, offers@inbox.example.org\r\n"
                    + "Subject: Offer 1\r\n\r\nOur offer.\r\n.", 0));
        }
        HttpResponse<String> list = admin.get("rest/mailbox/v1/Email");
        assertEquals(200, list.statusCode(), list.body());
        // The mail is found for the inbox of the second recipient, although the first has none.
        assertTrue(list.body().contains("\"subject\":\"Offer 1\""), list.body());
    }

    @Test
    void gatewaysTakeMailOnlyOverTlsAndCheckTheEnvelope() throws Exception {
        TestServer.start();
        // Without TLS the constructor only reads the greeting, so the test can check what the
        // plain connection refuses.
        try (Client client = new Client("secappserver.smtp.port", false)) {
            client.command("EHLO client.example.org", 250);
            // MAIL before STARTTLS is refused with 530, and an unknown command with 500.
            client.command("MAIL FROM:<carol@example.org>", 530);
            client.command("XYZZY", 500);
            client.command("STARTTLS", 220);
            client.startTls();
            // After the handshake no MAIL FROM has been given yet, so RCPT is out of order (503);
            // no EHLO is sent again before MAIL FROM.
            client.command("RCPT TO:<dave@example.org>", 503);
            client.command("MAIL FROM:<carol@example.org>", 250);
            // A recipient without a domain and one with two @ signs are both refused with 553.
            client.command("RCPT TO:<dave>", 553);
            client.command("RCPT TO:<dave@a@example.org>", 553);
            // DATA is refused with 503 because no recipient was accepted.
            client.command("DATA", 503);
        }
    }

    @Test
    void checkGatewayMarksAMailWithoutSignatureAndForwardsIt() throws Exception {
        TestServer.start();
        assertEquals(250, send("secappserver.smtp.sigcheck.port", "frank@example.org", "grace@example.org",
                "Subject: Report\r\n\r\nNo signature here."));
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("grace@example.org"));
        assertNotNull(mail, "the mail did not arrive");
        // A mail with no signature at all gets a third tag, distinct from the OK and INVALID tags
        // of the signed case.
        assertTrue(mail.data().contains("Subject: [NO Sig] Report\r\n"), mail.data());
    }

    @Test
    void aWorkflowMailIsBuiltFromTheStoredTemplate() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        String rest = "process.welroren.secsignid.rest.";
        String sp = rest + "signatureportal.v1.";
        TestServer.licence("authentication", "signaturePortal", rest + "v1.EMailTemplateGroup.getEMailGroupList", rest + "v1.EMailPattern.createEMailTemplate", rest + "v1.EMailPattern.updateEMailTemplate",
                rest + "v1.EMailPattern.getEMailTemplateList", rest + "v1.SecSignId.createSecSignId", sp + "SPTemplate.createWorkflowTemplate",
                sp + "SPTemplate.updateWorkflowTemplate", sp + "SPTemplateDocument.createTemplateDocument", sp + "SPWorkflow.createWorkflow",
                sp + "SPPortfolio.updatePortfolio", sp + "SPPortfolio.processPortfolio", sp + "SPPortfolio.getPortfolioDetails");
        // the default e-mail groups, as a start with this licence makes them
        AppContext context = TestServer.start();
        // The groups are made over a direct connection and committed, so they are stored before
        // the REST calls below read them; finally closes the connection even if the check fails.
        java.sql.Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        // [^}]* keeps both fields inside one JSON object: in
        // {"emailgroupid":4,...,"shortname":"SignaturePortal"} group(1) is 4, while a shortname
        // from the next object cannot match.
        Matcher group = Pattern.compile("\"emailgroupid\":(\\d+)[^}]*\"shortname\":\"SignaturePortal\"").matcher(admin.get("rest/v1/EMailTemplateGroup").body());
        assertTrue(group.find(), "no default group of the signature portal");
        // the signer's invitation (type 23) in English, the group's default one changed
        Matcher invitation = Pattern.compile("\"emailtemplateid\":(\\d+)[^}]*\"languagecode\":\"en\"[^}]*\"emailpttrntypeid\":23,")
                .matcher(admin.get("rest/v1/EMailPattern/list?EMailGroup=" + group.group(1)).body());
        // The comma after 23 in the pattern above keeps a type id such as 230 from matching, and
        // the language must be en in the same object.
        assertTrue(invitation.find(), "no default invitation of the signers");
        // Posting to the found template id changes its subject and body; %WORKFLOW_NAME% is a tag
        // the server replaces when the mail is built.
        HttpResponse<String> stored = admin.post("rest/v1/EMailPattern/" + invitation.group(1), Map.of("emailpttrntypeid", "23", "languagecode", "en",
                "subject", "Please sign: %WORKFLOW_NAME%", "body", "<p>Hello %WORKLOW_SIGNER_NAME%,</p><p>%WORKFLOW_NAME% waits for your signature.</p>"));
        assertEquals(200, stored.statusCode(), stored.body());
        // Reading the list back confirms the changed subject is stored before a workflow uses it.
        assertTrue(admin.get("rest/v1/EMailPattern/list?EMailGroup=" + group.group(1)).body().contains("\"subject\":\"Please sign: %WORKFLOW_NAME%\""));

        // The signer named in the template's step below is this SecSignId, and its e-mail address
        // is where the invitation must go.
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "mailsigner", "email", "mailsigner@example.org",
                "newpwd", "Mail-Signer-Secret!2026")).statusCode());
        // field requires status 200 and returns the id of the uploaded document, which the
        // template then lists in docids.
        String document = field(admin.postMultipart("rest/signatureportal/v1/SPTemplateDocument", Map.of(), Map.of("sig_file", PortalJobsTest.pdf("Contract"))), "id");
        String template = field(admin.postJson("rest/signatureportal/v1/SPTemplate", "{\"name\":\"Mailed contract\",\"docids\":[" + document
                + "],\"createdAutoSigPosForTemplate\":[],\"steps\":[{\"name\":\"Sign\",\"action\":1,\"signers\":[{\"name\":\"mailsigner\"}]}]}"), "id");
        // Creating a workflow from the template gives a portfolio, whose id starts the signers
        // next.
        String portfolio = field(admin.postJson("rest/signatureportal/v1/SPWorkflow/" + template, "{\"portfolioname\":\"Mailed contract 1\"}"), "portfolioid");
        assertEquals(200, admin.postJson("rest/signatureportal/v1/SPPortfolio/" + portfolio + "/Signer/Start", "{}").statusCode());

        // The filter on "Please sign" picks the mail built from the changed template and not any
        // other mail to the same signer.
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("mailsigner@example.org") && m.data().contains("Please sign"));
        assertNotNull(mail, "the signer's mail did not arrive");
        assertEquals("server@example.org", mail.from());
        // %WORKFLOW_NAME% is filled with the portfolio's name, Mailed contract 1, not with the
        // template's name, Mailed contract.
        assertTrue(mail.data().contains("Subject: Please sign: Mailed contract 1\r\n"), mail.data());
        assertTrue(mail.data().contains("Hello mailsigner,"), mail.data());
    }

    /** A value of a JSON answer, which must be 200. */
    private static String field(HttpResponse<String> answer, String name) {
        assertEquals(200, answer.statusCode(), answer.body());
        // The value may be quoted or not and ends at a quote, comma, brace or space: "id": 17,
        // gives 17, and "portfolioid":"ab12" gives ab12.
        Matcher value = Pattern.compile("\"" + name + "\":\\s*\"?([^\",}\\s]+)").matcher(answer.body());
        assertTrue(value.find(), name + " in " + answer.body());
        return value.group(1);
    }

    /**
     * Sends a mail through a gateway as a mail client does: EHLO, STARTTLS with the server name
     * localhost, EHLO again, then the mail.
     *
     * @return the reply code to the mail's data
     */
    static int send(String gateway, String from, String to, String data) throws Exception {
        // The From and To headers are built from the envelope: from a, to b and data Subject:
        // X\r\n\r\nY give From: a\r\nTo: b\r\nSubject: X\r\n\r\nY.
        return sendRaw(gateway, from, to, "From: " + from + "\r\nTo: " + to + "\r\n" + data);
    }

    /** Sends the mail data as they are (headers and body). */
    static int sendRaw(String gateway, String from, String to, String data) throws Exception {
        try (Client client = new Client(gateway, true)) {
            client.command("EHLO client.example.org", 250);
            client.command("MAIL FROM:<" + from + ">", 250);
            client.command("RCPT TO:<" + to + ">", 250);
            client.command("DATA", 354);
            // Each line starting with a dot gets a second one, so .sig goes out as ..sig; a CRLF
            // is added if missing, and a lone dot ends the data; 0 returns the gateway's code
            // unchecked.
            return client.command(data.replaceAll("(?m)^\\.", "..") + (data.endsWith("\r\n") ? "" : "\r\n") + ".", 0);
        }
    }

    /** An SMTP client on a gateway; with tls, STARTTLS (server name localhost) is done. */
    static final class Client implements AutoCloseable {
        /**
         * The plain socket is kept because startTls layers TLS over it; socket, in and out always
         * belong to the socket in use.
         */
        private final Socket plain;
        private final int port;
        private Socket socket;
        private BufferedReader in;
        private OutputStream out;

        /**
         * The gateway's greeting is read before any command; its code is not checked.
         */
        Client(String gateway, boolean tls) throws Exception {
            port = TestServer.port(gateway);
            plain = new Socket("localhost", port);
            // A 60 second read timeout makes a silent gateway fail the test rather than hang it.
            plain.setSoTimeout(60000);
            use(plain);
            reply();
            if (tls) {
                // EHLO comes before STARTTLS; after the handshake the callers send EHLO again
                // themselves.
                command("EHLO client.example.org", 250);
                command("STARTTLS", 220);
                startTls();
            }
        }

        void startTls() throws Exception {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new TlsSocket.AcceptingTrustManager()}, null);
            // With autoClose true, closing the TLS socket also closes the plain one under it, so
            // close() needs to close only the socket in use.
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setServerNames(List.of(new SNIHostName("localhost")));
            tls.setSSLParameters(parameters);
            // The handshake runs here, so a TLS failure shows at this call and not at the first
            // command.
            tls.startHandshake();
            use(tls);
        }

        /**
         * A new reader and stream are needed after STARTTLS, as the old ones read and write the
         * plain socket.
         */
        private void use(Socket socket) throws IOException {
            this.socket = socket;
            in = reader(socket);
            out = socket.getOutputStream();
        }

        /** Sends a command; the reply's code must be the expected one (0: any), and is returned. */
        int command(String command, int expected) throws IOException {
            // ISO-8859-1 turns each char into one byte, so mail data goes out as written.
            out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            int code = reply();
            if (expected != 0) {
                assertEquals(expected, code, command);
            }
            return code;
        }

        /** The code of a reply, read to its last line. */
        private int reply() throws IOException {
            String line = in.readLine();
            // Multi-line replies carry a dash after the code: 250-sink then 250 OK gives 250; a
            // line of three chars or fewer also ends the reply.
            while (line != null && line.length() > 3 && line.charAt(3) == '-') {
                line = in.readLine();
            }
            // readLine returns null at the end of the stream, before any final reply line.
            assertNotNull(line, "the gateway closed the connection");
            return Integer.parseInt(line.substring(0, 3));
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Uses ISO-8859-1, as the writes in command do.
     */
    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    }

}
