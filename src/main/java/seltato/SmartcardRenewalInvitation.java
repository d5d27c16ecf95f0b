package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * This class holds the business logic for inviting users to renew the certificates on their smartcard
 * via an e-mail containing a renewal auth code.
 *
 * @see Smartcard
 *
 */
public class SmartcardRenewalInvitation extends BusinessLogic<Smartcard> {


    /**
     * Creates a new instance of this class and sets the business object
     * and initial rights management data.
     *
     * @param appContext Application context carrying initialization data
     * @param partContext session object containing user data
     */
    public SmartcardRenewalInvitation(AppContext appContext,
                                      SecAppServerThread partContext) {
        super(appContext, partContext);
    }

    /**
     * Gives the base class an empty Smartcard as the business object this logic works on.
     */
    @Override
    protected Smartcard newBo() {
        return new Smartcard();
    }

    /**
     * Looks up the owner of a smartcard by its ID and the earliest expiry date of the smartcard's certificates,
     * verifies that the owner is not disabled in the Active Directory and sends the owner an e-mail inviting
     * him to renew the certificates on his smartcard.
     *
     * @param smartcardId the ID of an existing smartcard whose owner is to be looked up. That user
     *                    will receive a renewal invitation e-mail.
     * @param appContext Application context used to look up the smartcard data
     * @param orgId The ID of the organization.
     * @param connection The JDBC connection used to read the database
     * @throws StatusException in case of internal errors
     * @throws ErrorCodeException in case of internal errors during the look up of the associated user, such as
     * connectivity problems or if data was not found
     */
    public void sendRenewalInvitation(Long smartcardId, AppContext appContext,
                                      Long orgId, Connection connection)
            throws ErrorCodeException, StatusException {
        // All checks run before the renewal ticket is written: a single smartcard row, a verified
        // e-mail, a usable LDAP connector and an account that is not disabled. A failed check
        // therefore leaves the smartcard row untouched. The ticket is replaced before the e-mail
        // is sent, so a failure while sending or logging the event is thrown after the new ticket
        // was already written through this connection.
        Logger.logInfo("Sending a renewal invitation e-mail to the owner of the smartcard with ID " + smartcardId + ".");

        // ------------------------------------------------------------------------------------------------------------
        // Get all data required to generate a certificate renewal invitation for the smartcard owner.
        // This data is the SmartcardUserId, the SecSignId to get the username, the smartcard end user's e-mail address,
        // the certificates to get their latest expiry date and the smartcard serial number for a user-friendly
        // display in the e-mail.
        Smartcard example = new Smartcard();
        // Only the ID is set on the example, so the lookup is keyed on the smartcard ID alone.
        example.setId(smartcardId);
        List smartcards;
        try {
            smartcards = findByExample(example, connection);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Cannot look up the smartcard with ID '" + smartcardId
                            + "' from the database to send a renewal invitation: "
                            + e.getMessage(), 500, e);
        }
        final int numSmartcards = smartcards.size();
        // Exactly one row is required; no match and several matches both end with code 404.
        if (1 != numSmartcards) {
            throw new ErrorCodeException
                    ("Found " + numSmartcards + " instances of the smartcard with ID '" + smartcardId
                            + "' in the database to send a renewal invitation.", 404);
        }
        Smartcard smartcard = (Smartcard)smartcards.get(0);

        // The the SecSignId to get the username:
        SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, null);
        SecSignID secSignID;
        try {
            secSignID = secSignIdBL.findSecSignIdById(smartcard.getUserIdId(), connection);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Could not look up the SecSign ID of the smartcard with ID '" + smartcardId
                            + "' from the database to send a renewal invitation: "
                            + e.getMessage(), 500, e);
        }

        // Get the smartcard end user's e-mail address and ensure that it was verified already:
        IdProfile idProfile = new IdProfileDao(appContext, null)
                .getByUserIdId(smartcard.getUserIdId(), connection);
        // The profile language may be null; the effective locale below then falls back to the
        // application default.
        final String userLocale = idProfile.getLanguage();
        final String userEmailAddr = idProfile.getEmailAddress();
        // An unverified address stops the invitation before any LDAP lookup or ticket write.
        if (false == idProfile.getEmailAddressVerifd()) {
            throw new ErrorCodeException
                    ("The e-mail address of the userIdId " + smartcard.getUserIdId() + " in the database has not been verified yet."
                            + " Hence, cannot send the smartcard renewal invitation.", 500);
        }

        // Get the locale:
        // Use the user's locale or else the default locale:
        final String effectiveLocale = null != userLocale ? userLocale
                : AppContext.getInstance().getDefaultLocale().getLanguage();

        // Get the first certificate expiry date:
        Date expiryDate = null;
        // Keeps the earliest notAfter over all certificates of the card, so the e-mail reports the
        // first certificate to expire. Example: certificates ending in 40 and 90 days give 40.
        List smartcardCrts = SmartcardRenewalInvitation.findCertificates(smartcardId, appContext, connection);
        for (Object smartcardCrtObj : smartcardCrts) {
            UserCertificate smartcardCrt = (UserCertificate)smartcardCrtObj;
            X509CertImpl x509Crt;
            try {
                // A single certificate that cannot be parsed aborts the whole invitation rather
                // than being skipped.
                x509Crt = new X509CertImpl(smartcardCrt.getCertificate());
            } catch (Exception e) {
                throw new ErrorCodeException("Cannot parse the certificate " + smartcardCrt.getHashCertificate() +
                        " belonging to the smartcard with ID " + smartcard.getUserIdId() +
                        " in the database. Hence, cannot send the smartcard renewal invitation.", 500, e);
            }
            Date thisCrtExpiryDate = x509Crt.getNotAfter();
            if (null == expiryDate) {
                expiryDate = thisCrtExpiryDate;
            } else {
                expiryDate = thisCrtExpiryDate.before(expiryDate)
                        ? thisCrtExpiryDate : expiryDate;
            }
        }
        if (null == expiryDate) {
            throw new ErrorCodeException
                    ("Found no certificates of the smartcard with ID '" + smartcardId
                            + "' in the database. Hence, cannot send the smartcard renewal invitation.", 404);
        }


        // -------------------------------------------------------------------------------------------------------------
        // Before we send an e-mail invitation, verify that the smartcard owner is not disabled in Active Directory.

        // Create an LDAP service instance to find and get the LDAP connector that was used to log in this smartcard end user:
        final Long externalLdapId = idProfile.getExtLdapDirId();
        // Without the external directory ID it is unknown which LDAP server holds the owner, so
        // this is reported with code 400 instead of 500.
        if (null == externalLdapId) {
            throw new ErrorCodeException
                    ("Cannot generate a smarcard renewal invitation for the smartcard owner '" + secSignID.getUserName()
                            + "' since the current user has not been logged in via LDAP."
                            + " Hence, it is unknown at which LDAP server the smartcard owner should be looked up.", 400);
        }
        LdapDirService ldapDirService = new LdapDirService(AppContext.getInstance(), null);
        LdapUseCaseService ldapUseCaseService = new LdapUseCaseService(AppContext.getInstance(), null);
        LdapConnector ldapConnector;
        boolean suitableForUseCase;
        try {
            // Connector lookup and the suitability check share one catch, so a failure in either
            // is reported as a connector problem with code 500.
            ldapConnector = ldapDirService
                    .getConnectorById(externalLdapId, orgId, true, connection);
            suitableForUseCase = ldapUseCaseService.isSuitableForUseCase(ldapConnector.getExtLdapDirId(),
                            5, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Cannot generate a smarcard renewal invitation for the smartcard owner '"
                    + secSignID.getUserName() + "' since no LDAP connectors could be established to get profile data: "
                    + e.getMessage(), 500, e);
        }
        // An existing connector that is not suitable also stops the invitation; this exception is
        // thrown without a code, unlike the others here.
        if (false == suitableForUseCase) {
            throw new ErrorCodeException("Cannot generate a smarcard renewal invitation for the smartcard owner '"
                    + secSignID.getUserName() + "' since the LDAP connector is not configured to read user profile data.");
        }

        // Look up the user name in Active Directory and check if this user is disabled:
        boolean accountDisabled = ldapConnector.isAccountDisabled(
                secSignID.getUserName());
        // A disabled directory account blocks the invitation before any renewal ticket is created.
        if (accountDisabled) {
            throw new ErrorCodeException
                    ("The smartcard owner cannot be invited to renew the certificates on his smartcard since the owner username '"
                            + secSignID.getUserName() + "' is disabled in the Active Directory.", 500);
        }
        Logger.logInfo("The smartcard owner's username '"
                + secSignID.getUserName() + "' is not disabled in the Active Directory."
                + " So an e-mail invitation for a certificate renewal can be sent.");


        // ------------------------------------------------------------------------------------------------------------
        // Generate an e-mail invitation to renew the certificates of this smartcard.

        // Calculate the number of days until the certificate will expire:
        Date now = new Date();
        // Integer division truncates toward zero: 2 days 20 hours left gives 2, and an expiry 36
        // hours ago gives -1, so the e-mail may show zero or a negative count.
        final long remainingMillis = expiryDate.getTime() - now.getTime();
        // 86,400,000 fits in an int; remainingMillis stays a long, so the division is done in long
        // arithmetic before the cast.
        final int milliSecsPerDay = 1000 * 60 * 60 * 24;
        final int remainingDays = (int)(remainingMillis / milliSecsPerDay);

        // Save the new renewal ticket together with the time of the ticket creation in the smartcard table:
        String renewalTicket = SmartcardRenewalStore.generateTicket();
        // The auth code derived from the ticket is what goes into the e-mail and the event
        // history; the ticket itself only goes into the smartcard row.
        final String renewalAuthCode = StringUtils.deriveAuthCode(renewalTicket);
        Smartcard changedSmartcard = new Smartcard();
        changedSmartcard.setRenewalTicketDate(new Date());
        changedSmartcard.setRenewalTicket(renewalTicket);
        // changedSmartcard carries the new column values, scanSmartcard selects the row to update
        // by ID.
        Smartcard scanSmartcard = new Smartcard();
        scanSmartcard.setId(smartcardId);
        long savedSmartcards;
        try {
            savedSmartcards = replaceBo(changedSmartcard, scanSmartcard, connection);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Could not save the renewal ticket of the smartcard with ID '" + smartcardId
                            + "' in the database to send a renewal invitation: "
                            + e.getMessage(), 500, e);
        }
        // Any count other than one aborts before the e-mail is sent.
        if (1L != savedSmartcards) {
            throw new ErrorCodeException
                    ("Changed " + savedSmartcards + " instances of the smartcard with ID '" + smartcardId
                            + "' in the database instead of 1. Cannot send a renewal invitation.", 500);
        }


        // Generate the e-mail invitation including the renewal auth code (but not the ticket):
        Map eMailVariables = new HashMap();
        eMailVariables.put("USER_NAME", secSignID.getUserName());
        // The truncated day count from above, which can be zero or negative.
        eMailVariables.put("DAYS_TO_EXPIRY", Integer.toString(remainingDays));
        eMailVariables.put("SMARTCARD_SERIAL_NUMBER", smartcard.getSerialNumber());
        eMailVariables.put("RENEWAL_AUTH_CODE", renewalAuthCode);
        eMailVariables.put("ID_SERVER_URL", OrgConfigDao.getBaseUrl(orgId));
        try {
            // The recipient is taken from the SecSignID; the language is the profile language or
            // the default. Only CodedAuthException and StatusException are wrapped, other runtime
            // exceptions pass through unchanged.
            EmailPatterns
                    .createPattern(55, orgId)
                    .addSecSignIdRecipient(secSignID)
                    .setTagValues(eMailVariables)
                    .setLanguage(effectiveLocale)
                    .send(connection);
        } catch (CodedAuthException | StatusException e) {
            throw new ErrorCodeException
                    ("Could not send an e-mail invitation to renew smartcard certificates: "
                            + e.getMessage(), 500, e);
        }


        // -------------------------------------------------------------------------------------------------------------
        // Enter the renewal e-mail link delivery into the smartcard events:
        SmartcardHistoryDao smartcardSeBl = new SmartcardHistoryDao(AppContext.getInstance(), null);
        try {
            // Runs after the e-mail has gone out, so a failure here reports an error although the
            // owner was already invited. The event text holds the auth code, not the ticket.
            smartcardSeBl.addEvent(smartcardId,
                                3,
                                orgId, smartcard.getUserIdId(),
                    getUserId().getId(),
                                "Renewal ticket " + renewalAuthCode,
                                connection);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Could not store the renewal e-mail link in the smartcard event history: "
                            + e.getMessage(), 500, e);
        }
    }

    /**
     * Is used to look up and return all certificates that belong to the smartcard with the given smartcard ID.
     *
     * @param smartcardId The ID of the smartcard whose certificates are looked up.
     * @param appContext The AppContext is used to set the parameters for this business object.
     * @param connection The JDBC connection used to read the database
     * @return the certificates of the smartcard.
     * @throws ErrorCodeException if the certificates cannot be read from the database.
     */
    @NotNull
    public static List<UserCertificate> findCertificates(Long smartcardId,
                                                                   AppContext appContext, Connection connection)
            throws ErrorCodeException {
        // Sub-example of the smartcard certificate links to look up:
        SmartcardUserCrt subcrt1 = new SmartcardUserCrt();
        // Only certificate links with status 1 are matched.
        subcrt1.setStatus(Long.valueOf(1L));

        SmartcardUserCrt example = new SmartcardUserCrt();
        example.setSmartcardId(smartcardId);
        example.setBoName("SmartcardUserCrt");
        example.setSubExample(subcrt1);

        UserCertificate smartcardCrt = new UserCertificate();

        // Add the example SmartcardUserCertificate graph as a IN condition to this new example object:
        try {
            // The certificates are selected on HASHCERTIFICATE against the link example; failing
            // to build this condition is reported apart from a failed query.
            smartcardCrt.addPatternCondition("HASHCERTIFICATE", 12, example);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Cannot add IN condition to read the certificates of the smartcard with ID '" + smartcardId
                            + "' from the database: "
                            + e.getMessage(), 500, e);
        }

        UserCertificateManager
                userCrtService = new UserCertificateManager(appContext, null);
        try {
            return userCrtService.findByExample(smartcardCrt, connection);
        } catch (Exception e) {
            throw new ErrorCodeException
                    ("Cannot read the certificates of the smartcard with ID '" + smartcardId
                            + "' from the database: "
                            + e.getMessage(), 500, e);
        }
    }

    /**
     * Converts all smartcard serial numbers of 16 characters in the database to the hex encoding of their
     * UTF-8 bytes.
     *
     * @throws SQLException Thrown from the update method where appropriate.
     * @throws StatusException Thrown from the update method where appropriate, or if an update did not change
     * exactly one row.
     * @throws BoException Passed from the update method.
     */
    public void convertSerialNumbersToHex(Connection connection) throws SQLException, StatusException, BoException {
        // Query the smartcards:
        Smartcard scParams = new Smartcard();
        scParams.setColumns(new String[] { "scmodel" });
        List smartcards = findByExample(scParams, connection);

        // Are there any smartcards in the database, really?
        if (smartcards.isEmpty()) return;

        for (Object smartcardObj : smartcards) {
            Smartcard smartcard = (Smartcard)smartcardObj;
            final String utf8SerialNumber = smartcard.getSerialNumber();
            // Only 16-character values are converted. A 16-character ASCII serial gives 16 UTF-8
            // bytes and a 32-character hex string, so a second run skips rows already converted.
            if (null != utf8SerialNumber && utf8SerialNumber.length() == 16) {
                Logger.logInfo("Will convert the smartcard ID " + smartcard.getId() + ", serial number " + utf8SerialNumber + " to hex.");
                byte[] utf8Bytes = utf8SerialNumber.getBytes(StandardCharsets.UTF_8);
                final String hexSerialNumber = HexUtil.toHex(utf8Bytes);
                Logger.logInfo("Converting the smartcard ID " + smartcard.getId() + ", serial number " + utf8SerialNumber + " to hex " + hexSerialNumber + ".");

                Smartcard scanSmartcard = new Smartcard();
                scanSmartcard.setId(smartcard.getId());

                Smartcard newSmartcard = new Smartcard();
                newSmartcard.setSerialNumber(hexSerialNumber);

                // Rows are updated one at a time; a row count other than one throws after earlier
                // rows were already changed, and a rerun skips those by the length rule.
                long updatedSmartcards = replaceBo(newSmartcard, scanSmartcard, connection);
                if (1L != updatedSmartcards) {
                    throw new StatusException("The replacement of the smartcard ID " + smartcard.getId()
                            + ", serial number " + utf8SerialNumber + " to hex " + hexSerialNumber
                            + " has updated " + updatedSmartcards + " rows instead of 1.");
                }
            }
        }

        Logger.logInfo("Finished the replacement of all UTF-8 smartcard serial numbers to hex encoding.");
    }
}
