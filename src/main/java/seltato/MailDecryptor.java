/*
 * Decrypts an encrypted MIME part for a list of recipient addresses. decryptMail checks the part's
 * type codes. decryptBytes then collects one soft sign unit per address through findSigningUnits
 * and builds an EnvelopeCrypto from their certificates, key passwords and key algorithms. The
 * decrypted bytes are parsed back into a MimePart. All lookups use the given connection, and
 * checked failures reach the caller as StatusException.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

public class MailDecryptor {
    public static MimePart decryptMail(final MimePart mail,
                                       String[] emails,
                                       Long userGroupId,
                                       Connection connection) throws StatusException {
        // Type 7 / subtype 2: encrypted application part
        if (mail.getTypeCode() != 7 ||
                mail.getSubtypeCode() != 2) {
            // The part is rejected before any database lookup is made.
            throw new StatusException("Can not decrypt mail: Mail is not encrypted");
        }

        Logger.logInfo("Incoming mail is of type " +
                mail.getContentTypeName() + " and is encrypted.");

        try {
            byte[] encrypted = mail.getContent();
            byte[] decrypted = decryptBytes(encrypted, emails, userGroupId, connection);
            // The decrypted bytes are parsed as one complete MIME part.
            return MimePart.parseBytes(null, decrypted);
        } catch (SQLException | IOException | CryptoException | ParseException e) {
            // Checked errors are wrapped with the cause kept, while a StatusException from
            // decryptBytes passes through unwrapped.
            throw new StatusException("Can not decrypt mail", e);
        }
    }

    private static byte[] decryptBytes(byte[] encrypted,
                                       String[] emails,
                                       Long userGroupId,
                                       Connection connection) throws SQLException, StatusException, ParseException, IOException, CryptoException {
        List<SoftSignUnit> softSignUnits = findSigningUnits(emails, userGroupId, connection);

        // Each certificate serves as the key that ties its unit's password and algorithm together
        // for EnvelopeCrypto.
        List<X509CertImpl> certificates = new ArrayList<>();
        Hashtable<X509CertImpl, String> keyPasswords = new Hashtable<>();
        Hashtable<X509CertImpl, String> keyAlgorithms = new Hashtable<>();

        // Hashtable rejects null values, so a unit without a key password or key algorithm ends in
        // a NullPointerException.
        for (SoftSignUnit unit : softSignUnits) {
            X509CertImpl cert = new X509CertImpl(unit.getCertificate());
            certificates.add(cert);
            keyPasswords.put(cert, unit.getKeyPassword());
            keyAlgorithms.put(cert, unit.getKeyAlgorithm());
        }

        // The order follows the emails array; with no emails, the array is empty.
        X509CertImpl[] decryptionCerts = certificates.toArray(new X509CertImpl[0]);
        EnvelopeCrypto envelopeCrypto = new EnvelopeCrypto(decryptionCerts, keyPasswords, keyAlgorithms);
        return envelopeCrypto.decryptForRecipients(encrypted);
    }

    @NotNull
    private static List<SoftSignUnit> findSigningUnits(String[] emails, Long userGroupId, Connection connection) throws SQLException, StatusException {
        SoftSignUnitManager softSignUnitManager = BusinessLogicRegistry.getInstance(SoftSignUnitManager.class);
        IdProfileDao idProfileDao = BusinessLogicRegistry.getInstance(IdProfileDao.class);

        List<SoftSignUnit> softSignUnits = new ArrayList<>();
        // Each address must resolve to exactly one profile and at least one unit. The first
        // address that fails aborts the whole lookup.
        for (String email : emails) {
            IdProfile idProfile = new IdProfile();
            idProfile.setEmailAddress(email);
            // Query by example in which only the email address is set.
            List<IdProfile> idProfiles = idProfileDao.findByExample(idProfile, connection);
            if (idProfiles.isEmpty()) {
                throw new StatusException("Can not decrypt mail: Did not found a suitable idProfile for email address " + email);
            }
            if (idProfiles.size() > 1) {
                throw new StatusException("Can not decrypt mail: Found more than one idProfile for email address: " + email);
            }

            // Units are looked up by the profile's user id and the given group. Only the first is
            // used, so the result holds one unit per address, in address order.
            List<SoftSignUnit> units = softSignUnitManager.findForOrgAndGroup(idProfiles.get(0).getUserIdId(), userGroupId, connection);
            if (units.isEmpty()) {
                throw new StatusException("Can not decrypt mail: User " + email + " has no suitable soft sign unit to decrypt");
            }

            softSignUnits.add(units.get(0));
        }
        return softSignUnits;
    }
}
