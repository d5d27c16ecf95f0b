/*
 * Tests that labels of the signature-check mail gateway, saved over REST, come back from its GET
 * and are used on the next mail. It licences the feature and its get and update methods, compares
 * the configuration before and after a partial JSON update, then sends an unsigned mail through
 * the gateway's SMTP port and waits for it in the mail sink.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The mail gateways' settings through the started server: changed over the REST interface, shown
 * by its GET and used by the next mails.
 */
class MailJobs2Test {

    /**
     * Prefix of the licensed REST method names of the signature-check configuration.
     */
    private static final String CHECK = "process.welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.";

    @Test
    void checkGatewayMarksTheNextMailsWithTheLabelsSavedOverRest() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("smtpSigcheck", CHECK + "getSmtpSigcheckConfiguration", CHECK + "updateSmtpSigcheckConfiguration");
        String before = admin.get("rest/v1/SmtpSigcheckConfiguration").body();
        HttpResponse<String> saved = admin.postJson("rest/v1/SmtpSigcheckConfiguration", "{\"oklabel\":\"[GOOD]\",\"nosiglabel\":\"[UNSIGNED]\"}");
        assertEquals(200, saved.statusCode(), saved.body());
        // the labels are stored, the values not posted stay as they were
        String after = admin.get("rest/v1/SmtpSigcheckConfiguration").body();
        assertTrue(after.contains("\"oklabel\":\"[GOOD]\"") && after.contains("\"nosiglabel\":\"[UNSIGNED]\""), after);
        // Sorted lines make the order irrelevant; the previous labels must have been "[Sig OK]"
        // and "[NO Sig]", and any other line that changed fails the comparison.
        assertEquals(before.replace("[Sig OK]", "[GOOD]").replace("[NO Sig]", "[UNSIGNED]").lines().sorted().toList(), after.lines().sorted().toList());
        // 250 is the SMTP reply for an accepted mail; the body has no signature, so the
        // no-signature label should apply.
        assertEquals(250, MailJobsTest.send("secappserver.smtp.sigcheck.port", "heidi@example.org", "ivan@example.org",
                "Subject: Plan\r\n\r\nNo signature here."));
        // await gives null when no mail to this address arrives, which the next line reports.
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("ivan@example.org"));
        assertNotNull(mail, "the mail did not arrive");
        // The saved label is placed before the original subject text.
        assertTrue(mail.data().contains("Subject: [UNSIGNED] Plan\r\n"), mail.data());
    }
}
