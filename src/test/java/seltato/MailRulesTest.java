package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import welroren.bo.EMailPattern;
import welroren.bo.EMailPttrnType;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailPart;

/**
 * The rules the mail jobs rest on.
 */
class MailRulesTest {

    /**
     * A whole mail signed goes out as S/MIME: its headers, then multipart/signed whose first part
     * is the signed entity byte for byte (the line break before the boundary belongs to the
     * boundary) and whose second part is the signature.
     */
    @Test
    void aSignedMailIsAMultipartSignedOfTheSignedEntityAndItsSignature() throws Exception {
        Email email = new Email();
        email.setHeader("From: alice@example.org\r\nTo: bob@example.org\r\nSubject: Order\r\n".getBytes(StandardCharsets.ISO_8859_1));
        EmailPart part = new EmailPart();
        part.setTbsFilename("signature");
        byte[] entity = "Content-Type: text/plain\r\n\r\nOrder of 20 units.\r\n".getBytes(StandardCharsets.ISO_8859_1);
        part.setTobeSigned(entity);
        SignJob job = new SignJob(entity, null);
        byte[] signature = {48, -126, 1, 2, 3, 4, 5};
        job.setSuffix(signature);

        String mail = new String(MailSignatureQueue.buildMail(email, List.of(part), new SignJob[] {job}), StandardCharsets.ISO_8859_1);

        assertTrue(mail.startsWith("From: alice@example.org\r\nTo: bob@example.org\r\nSubject: Order\r\nContent-Type: multipart/signed;"), mail);
        Matcher boundary = Pattern.compile("boundary=\"([^\"]+)\"").matcher(mail);
        assertTrue(boundary.find(), mail);
        String[] parts = mail.split("\r\n--" + Pattern.quote(boundary.group(1)));
        assertEquals(4, parts.length, mail);
        assertEquals(new String(entity, StandardCharsets.ISO_8859_1), parts[1].substring(2));
        assertTrue(parts[2].contains("Content-Type: application/pkcs7-signature"), parts[2]);
        assertArrayEquals(signature, Base64.getMimeDecoder().decode(parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4).trim()));
        assertEquals("--\r\n", parts[3]);
    }

    /**
     * A signature whose key is too short for its time is reported, not refused, when the check is
     * not strict: the report gets a warning that its HTML form shows (the check gateway's report).
     */
    @Test
    void aKeyTooShortForItsTimeIsAWarningOfTheVerificationReport() throws Exception {
        List<LogMessage> report = new ArrayList<>();
        new RsaSignatureVerifier().checkSuitability(null, new Date(), 2048, -1, false, report);

        assertTrue(report.get(0).isWarning());
        assertTrue(SignatureValidator.generateHtmlReport(report, "en").contains("2048 bits is not suitable after"));
    }

    /**
     * An e-mail pattern type is stored under its own id: two types of one kind (the same sms value)
     * are both stored, while a stored id and a type without an id are refused.
     */
    @Test
    void aPatternTypeIsStoredUnderItsOwnIdOnly() throws Exception {
        AppContext context = TestDatabase.context();
        EMailPatternTypeService service = new EMailPatternTypeService(context, null);
        Connection connection = context.openConnection();
        try {
            service.insert(patternType(900001L), connection);
            service.insert(patternType(900002L), connection);

            assertThrows(StatusException.class, () -> service.insert(patternType(900001L), connection));
            assertThrows(LookupException.class, () -> service.insert(patternType(null), connection));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    /**
     * A stored e-mail pattern is made into a mail also without tag values (no map at all): the
     * pattern's own text, with the values of the organisation's theme.
     */
    @Test
    void aPatternIsMadeIntoAMailWithoutTagValues() throws Exception {
        AppContext context = TestServer.start();
        // the default e-mail groups, as a start with this licence makes them
        TestServer.licence("signing");
        Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            PermissionTO language = new PermissionTO();
            language.setLabel("en");

            EmailMessage mail = EmailPatterns.loadEmailPattern(ContactTO.forEmailAddress("ada@example.org"), 9, language, null, null, 1L, context,
                    connection);

            assertTrue(mail.getSubject() != null && !mail.getSubject().isEmpty() && mail.getBody() != null, mail.getSubject());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    /**
     * Missing default patterns of a group are loaded in the language asked for only, and keep no
     * language code as their description.
     */
    @Test
    void missingDefaultPatternsAreLoadedInTheLanguageAskedFor() throws Exception {
        AppContext context = TestServer.start();
        TestServer.licence("signing");
        EMailPatternService patterns = new EMailPatternService(context, null);
        Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            Long group = DefaultEmailGroup.getDefaultGroupId(9, 1L, connection);
            for (EMailPattern pattern : patterns.getByTypeAndGroup(9, group, 1L, connection)) {
                patterns.deleteBo(pattern, connection);
            }

            DefaultEmailGroup.ensurePatternsLoaded(group, 9, "en", 1L, context, connection);

            List<EMailPattern> loaded = patterns.getByTypeAndGroup(9, group, 1L, connection);
            assertEquals(1, loaded.size());
            assertEquals(Long.valueOf(LanguageDao.codeToId("en")), loaded.get(0).getLanguageId());
            assertNotEquals("en", loaded.get(0).getDescription());
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    private static EMailPttrnType patternType(Long id) {
        EMailPttrnType type = new EMailPttrnType();
        type.setTypeId(id);
        type.setShortName("Code");
        type.setDescription("A one-time code");
        type.setSms(Integer.valueOf(0));
        return type;
    }
}
