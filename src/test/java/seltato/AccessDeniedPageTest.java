/*
 * Checks that CertInfoPage renders a certificate read from a PEM test resource between the given
 * header and footer, and that empty input gives a fixed no-information page.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The page that shows a user who was denied access the certificate of the login. */
class AccessDeniedPageTest {

    @Test
    void certificatePageWrapsTheCertificateDataAndStatusInItsPageParts() throws Exception {
        String pem = new String(PkiJobsTest.resource("alice.pem"), StandardCharsets.US_ASCII);
        // Strips the armour lines and MIME-decodes the rest, which skips the line breaks left in
        // the Base64 body.
        byte[] cert = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        CertInfoPage page = new CertInfoPage("<html><body>", "</body></html>");

        String html = page.buildCertPage(cert, "<p>denied</p>");

        assertTrue(html.startsWith("<html><body>issuer="), html);
        assertTrue(html.contains("subject="), html);
        assertTrue(html.endsWith("<br><p>denied</p></body></html>"), html);
        // With no certificate bytes and a null status, neither certificate fields nor the break
        // appear.
        assertEquals("<html><body>Keine Informationen verf&uuml;gbar</body></html>", page.buildCertPage(new byte[0], null));
    }
}
