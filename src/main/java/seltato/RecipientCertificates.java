package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Looks up one certificate per recipient, first among the organization's collected certificates
 * and then through the recipient's profile.
 */
public class RecipientCertificates {

    /**
     * Returns the certificates for the specified recipients. Assumes that each certificate is either stored
     * in the {@link CollectedCertDao} or that it can be found through the {@link IdProfileDao} by the
     * recipient's e-mail address. Recipients without a certificate get a null entry.
     *
     * @param recipients  The recipients which shall receive the encrypted mail
     * @param orgId       The organization the collected cert belongs to
     * @param connection  The DB connection
     */
    public static @NotNull byte[][] getRecipientCertificates(
            @NotNull List<String> recipients,
            @NotNull Long orgId,
            @NotNull Connection connection
    ) throws SQLException, BoException, StatusException {

        // Simple checks
        Objects.requireNonNull(recipients, "Could not get certificate: Recipient is null");
        // Recipients and orgId must be non-null and the list non-empty; connection is not checked
        // here but is passed on to every lookup.
        Objects.requireNonNull(orgId, "Could not get certificate: orgId is null");
        if (recipients.isEmpty()) throw new StatusException("Can not get certificate: no recipients supplied");

        // Variables
        byte[][] certs;
        CollectedCert cc;
        String email;
        CollectedCertDao collectedCertDao;
        IdProfileDao idProfileBL;

        // Instantiation
        collectedCertDao = BusinessLogicRegistry.getInstance(CollectedCertDao.class);
        idProfileBL = BusinessLogicRegistry.getInstance(IdProfileDao.class);

        // The result is index-aligned with recipients: certs[i] belongs to recipients.get(i), and
        // a null entry means no certificate was found. findRecipientsWithoutCert relies on this
        // alignment.
        certs = new byte[recipients.size()][];
        for (int i = 0; i < certs.length; i++) {

            // Get the collected certificate directly, if it exists
            email = recipients.get(i);
            // A collected certificate for this org takes precedence; the profile lookup runs only
            // when none is stored.
            cc = collectedCertDao.findCertificate(email, orgId, connection);
            if (null != cc) {
                certs[i] = cc.getCert();
            } else {
                // Else, get a user certificate through IdProfileDao
                certs[i] = findCertificateByEmail(idProfileBL, email, connection);
            }
        }
        return certs;
    }

    /**
     * Returns the certificate of the one profile whose e-mail address matches, or null.
     */
    private static byte[] findCertificateByEmail(
            @NotNull IdProfileDao idProfileBL,
            @NotNull String emailAddress,
            @NotNull Connection connection)
            throws SQLException {

        // Simple checks
        Objects.requireNonNull(idProfileBL, "Can not find user certificate: IdProfileDao was null");
        Objects.requireNonNull(emailAddress, "Can not find user certificate: emailAddress was null");
        Objects.requireNonNull(connection, "Can not find user certificate: Connection was null");

        // Variables
        List<IdProfile> profileList;
        IdProfile idProfile;
        Long userId;
        UserCertificate userCert;

        // Find the profile by the mail address
        idProfile = new IdProfile();
        idProfile.setEmailAddress(emailAddress);
        profileList = idProfileBL.findByExample(idProfile, connection);
        // Zero matches and several matches both give null, so an ambiguous address never selects
        // one of several profiles.
        if (profileList.size() != 1) return null;

        // Get the certificate of the profile
        userId = profileList.get(0).getUserIdId();
        userCert = findUserCertificate(userId, connection);
        if (null == userCert) return null;

        return userCert.getCertificate();
    }

    /**
     * Finds an encryption certificate.
     *
     * @param userId     The userId
     * @param connection The DB connection
     */
    private static @Nullable UserCertificate findUserCertificate(
            @NotNull Long userId,
            @NotNull Connection connection)
            throws SQLException {

        // Simple checks
        Objects.requireNonNull(userId, "Can not get encryption certificate: userId is null");
        Objects.requireNonNull(connection, "Can not get encryption certificate: connection was null");

        // Variables
        UserCertificateManager userCertBL;
        List userCertTOs;
        UserCertificate userCert;

        // Instantiation and get cert from TO list
        userCertBL = BusinessLogicRegistry.getInstance(UserCertificateManager.class);
        userCertTOs = userCertBL.getUserIdCertificatesByType(connection, userId, null);
        // A null list and an empty list both mean the user has no certificate.
        if (CollectionUtils.isNullOrEmpty(userCertTOs)) return null;
        // When several certificates come back, only the first one is returned.
        userCert = (UserCertificate) userCertTOs.get(0);

        return userCert;
    }

    /**
     * Iterates through an Array of certificates and returns the corresponding recipients of all
     * List indexes with null values.
     */
    public static @NotNull List<String> findRecipientsWithoutCert(
            @NotNull List<String> recipients,
            byte[][] certs) throws StatusException {
        // Reports the recipients whose certificate entry is null, e.g. recipients [a, b, c] with
        // certs [x, null, y] gives [b].
        Objects.requireNonNull(recipients, "Recipients list can not be null");
        Objects.requireNonNull(certs, "Certificate list can not be null");
        // The lists are compared by position, so they must have equal length.
        if (recipients.size() != certs.length) {
            throw new StatusException(
                    "Mismatch between length of recipients list and length of certificates list. Can not compare lists"
            );
        }
        return IntStream.range(0, certs.length)
                .filter(i -> certs[i] == null)
                .mapToObj(recipients::get)
                .collect(Collectors.toList());
    }
}
