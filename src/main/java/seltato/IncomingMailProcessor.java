/*
 * Handles mail received over SMTP for one organization and routes each message by an action code
 * to one of three paths. One path checks the signature, decrypting first if needed, and sends the
 * message on. One stores it into matching inboxes and posts its PDF parts to workflow templates.
 * One queues it for signing or encryption, or forwards it unchanged when no condition applies. The
 * org's sign and check configurations and condition lists are loaded per call through
 * SecPkiSessionRegistry, and the caller's database connection is passed down through every step.
 * Optional debug copies are written as SMTP-framed .eml files, and the class also deletes an org's
 * mails and checks SMTP logins.
 */
package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailInbox;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignCon;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Class that manages the storage, verification and forwarding of incoming mail
 */
public
class IncomingMailProcessor extends BusinessLogic<Email> implements MailStore {
    ///////////////////////////////////////////////////////////////////////////
    //  Constructors
    ///////////////////////////////////////////////////////////////////////////

    public
    IncomingMailProcessor(AppContext context, SecAppServerThread appServerThread) {
        // Passes the application context and server thread to BusinessLogic; the context supplies
        // the debug directory and the key, trust and cert stores used for outgoing connections.
        super(context, appServerThread);
    }

    /**
     * Factory for the business object type handled by this logic; each call returns a new, empty
     * Email.
     */
    @Override
    protected
    Email newBo() {
        return new Email();
    }


    /**
     * Writes the received e-mail in a file in the debug directory, framed by the
     * SMTP commands of the transaction.
     *
     * @param fromAddress The sender of the e-mail
     * @param toAddresses The recipients of the e-mail
     * @param mailData    The data of the incoming e-mail
     * @param inOut       A tag that becomes part of the file name, e.g. "in" or an
     *                    error marker
     */

    private final void storeDebugCopy(String fromAddress, String[] toAddresses, byte[] mailData, String inOut) {
        // Debug copies are opt-in: without a configured debug directory the method returns and
        // writes nothing.
        File debugDirectory = context.getDebugDirectory();
        if (null == debugDirectory) {
            return;
        }
        try {

            // The timestamp only has second resolution, but createTempFile inserts a unique random
            // part between prefix and suffix, so two mails with the same tag in the same second
            // still get separate files, e.g. prefix "email-<timestamp>-errorA-" and suffix ".eml".
            String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

            File file = File.createTempFile("email-" + dateTime + "-" + inOut + "-", ".eml", debugDirectory);
            Logger.logVerbose("Writing a copy of the e-mail to " + file.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(file);

            // The file is laid out as a whole SMTP session: EHLO, MAIL FROM, one RCPT TO per
            // recipient, DATA, the raw message, the terminating dot line and QUIT.
            fos.write((SmtpCommand.EHLO + " SecPKI debug\r\n").getBytes(StandardCharsets.UTF_8));
            fos.write((SmtpCommand.MAIL_FROM + ":<" + fromAddress + ">\r\n").getBytes());
            // A null recipient array gives a session with no RCPT TO lines instead of an
            // exception.
            if (null != toAddresses) {
                for (String to : toAddresses) {
                    fos.write((SmtpCommand.RCPT_TO + ":<" + to + ">\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            fos.write((SmtpCommand.DATA + "\r\n").getBytes(StandardCharsets.UTF_8));
            fos.write(mailData);
            fos.write(".\r\n".getBytes(StandardCharsets.UTF_8));
            fos.write((SmtpCommand.QUIT + "\r\n").getBytes(StandardCharsets.UTF_8));
            fos.close();
        } catch (Exception ex) {
            // Any failure, including an I/O error while writing, is only logged, so a debug copy
            // can never interrupt mail processing.
            Logger.logWarning("Cannot store e-mail in debug directory: " + ex);
        }
    }

    /**
     * Entry point for an accepted SMTP transaction. The order is: load the sign config, maybe
     * write the "in" debug copy, then dispatch on the action code. Action 2 verifies, 3 stores
     * into inboxes and 1 queues for signing; the checks are independent ifs, so at most one
     * matches and any other value does nothing.
     */
    @Override
    public
    void store(@NotNull Long orgId, int action, final String fromAddress, Long receiverId, String[] toAddresses, byte[] mailData, Connection dbConn) throws StatusException, ErrorCodeException {
        Objects.requireNonNull(orgId, "Can not storeMail: orgId is null");
        boolean debugAlreadyCreated = false;
        // An org without a sign configuration gets a default instance, so the flag read below has
        // an object to read.
        SmtpSignConfigTO smtpConfig = loadSignConfig(orgId);
        if (smtpConfig == null){
            smtpConfig = new SmtpSignConfigTO();
        }
        // The sign config's getUseStartTls flag is what enables a copy of every incoming message
        // tagged "in"; debugAlreadyCreated then stops the later error paths from writing a second
        // copy of the same mail.
        if (smtpConfig.getUseStartTls()) {
            storeDebugCopy(fromAddress, toAddresses, mailData, "in");
            debugAlreadyCreated = true;
        }
        if (action == 2) {
            // A missing check configuration aborts verification with a NullPointerException
            // carrying this message.
            CheckSettings smtpCheckConfigTO = Objects.requireNonNull(loadCheckConfig(orgId), "Can not verify mail: SmtpSigcheckTO is null");
            // A blank file filter is only logged; processing continues and the filter is built
            // from the blank value.
            if (StringUtils.isBlank(smtpCheckConfigTO.getFileFilter())) {
                Logger.logError("Can not verify mail: SmtpCheckConfig suffix was null");
            }
            verifyMail(orgId, fromAddress, toAddresses, mailData, new FileExtensionFilter(
                    smtpCheckConfigTO.getFileFilter(), "E-Mail-Attachment-Filter", false), debugAlreadyCreated, dbConn);
        }
        if (action == 3) {
            storeMailInBoxes(orgId, fromAddress, toAddresses, mailData, debugAlreadyCreated, receiverId, dbConn);
        }
        if (action == 1) {
            // Passes a null inbox ID and allows direct sending, so a message that matches no sign
            // or encrypt condition is forwarded at once instead of being queued.
            storeMailForSignature(orgId, fromAddress, toAddresses, mailData, null, debugAlreadyCreated, true, dbConn);
        }
    }

    /**
     * Wraps the given MIME parts in one multipart/form-data body and posts it to the workflow
     * template of each recipient that has one; recipients without a template are skipped silently.
     */
    private final void sendAttachmentsToWorkflows(String[] toAddresses, Connection dbConn, List<MimePart> mimeParts) {
        // The same boundary string is set on the multipart and sent in the request's Content-Type
        // header; both must match for the receiver to split the body into its parts.
        String dashBoundary = MultipartPart.createDashBoundary();
        MultipartPart multiPart = new MultipartPart(null, "form-data", dashBoundary, true, 0);
        multiPart.setBoundary(dashBoundary);
        multiPart.addHeaderBytes("Content-Disposition: form-data".getBytes());
        for (MimePart mimePart : mimeParts) {
            multiPart.addPart(mimePart);
        }
        try {
            // The body is serialized once and the same bytes are posted for every recipient; an
            // IOException here is logged and no request is sent at all.
            byte[] postData = multiPart.getBodyBytes();
            for (String toAddress : toAddresses) {
                findWorkflowTemplate(toAddress, dbConn).ifPresent(
                        workflowTemplate -> postToSignaturePortal(workflowTemplate.getOrgId(), workflowTemplate.getId(), postData, dashBoundary));
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Starts one workflow run by POSTing the prepared form-data body; failures are logged and not
     * passed on, so the caller continues with the next recipient.
     */
    private final void postToSignaturePortal(Long orgId, Long id, byte[] postData, String dashBoundary) {
        Map<String, String> additionalHeaders = new HashMap<>();
        // Adds a Basic Authorization header whose credential is a fixed string encoded with
        // Base64Codec.
        additionalHeaders.put("Authorization", "Basic " + Base64Codec.encode("SIGNATURE_PORTAL_ADDON:<password>"));
        // The URL is org-specific and built in this order: the base path, the template ID, then
        // "Start", giving .../SPWorkflow/<id>/Start.
        UrlBuilder urlBuilderSignaturePortal = UrlBuilder.forOrg(orgId).appendPath("/rest/signatureportal/v1/SPWorkflow").appendId(id).appendPath("Start");
        try {
            // The Content-Type carries the boundary created by the caller, so it must be the same
            // dashBoundary used to build postData.
            HttpRequest2 httpRequest = new HttpRequest2(urlBuilderSignaturePortal.toUrl(), "POST", context.getKeyStore(), context.getTrustStore(), context.getCertStore(), null, false, 20, additionalHeaders, postData,
                    "multipart/form-data; boundary=" + dashBoundary, false);
            httpRequest.execute();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Resolves an address to its inbox and then to the workflow templates whose EMAILINBOXID
     * attribute equals that inbox's ID. SQL and status errors are logged and give an empty result.
     */
    private final Optional<WorkflowTemplate> findWorkflowTemplate(String simpleMailAddress, Connection dbConn) {
        EmailInboxDao emailInboxDao = new EmailInboxDao(context, session);
        List<WorkflowTemplate> workflowTemplates;
        try {
            EmailInbox emailInbox = emailInboxDao.findByEmailAddress(simpleMailAddress, dbConn);
            workflowTemplates = new WorkflowTemplateDao(context, session).findListByIdAndAttr(emailInbox.getId(), "EMAILINBOXID", dbConn);
        } catch (SQLException | StatusException e) {
            Logger.logException(e);
            return Optional.empty();
        }
        // When several templates reference the same inbox, only the first in the list order
        // returned by the DAO is used.
        if (workflowTemplates.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(workflowTemplates.get(0));
    }

    /**
     * Decrypts, if necessary, the received e-mail, checks its signature and
     * forwards a modified version of the e-mail.
     *
     * @param fromAddress The sender of the e-mail
     * @param toAddresses The recipients of the e-mail
     * @param mailData    The data of the incoming e-mail
     * @throws StatusException if the e-mail could not be checked successfully
     * @throws SignException if the licence does not permit the signature verification
     */

    private final void verifyMail(@NotNull Long orgId, String fromAddress, String[] toAddresses, byte[] mailData,
                                  FileExtensionFilter filenameSuffixFilter, boolean debugAlreadyCreated, Connection dbConn) throws StatusException, SignException {
        // Verification flow: parse, decrypt if needed, check the signature, then maybe reject or
        // redirect, and finally re-send through the SMTP settings of the check configuration.
        Objects.requireNonNull(orgId, "Can not verifyMail: orgId is null");
        // The sign config is read here only for its getTrustAll flag in the error handlers, so a
        // missing one is replaced by a default instance instead of failing.
        SmtpSignConfigTO smtpConfig = loadSignConfig(orgId);
        CheckSettings smtpCheckConfigTO = Objects.requireNonNull(loadCheckConfig(orgId), "Can not verify mail: SmtpSigcheckTO is null");
        if (smtpConfig == null){
            smtpConfig = new SmtpSignConfigTO();
        }
        MimePart mimePart, decryptedMimePart = null;
        try {

            // The subject is decoded from its header encoding for logging and the signature
            // checker; a message without a Subject header gets an empty string.
            mimePart = MimePart.parseBytes(null, mailData);
            String subject = mimePart.getSubjectHeader() != null
                    ? HeaderDecoder.decode(mimePart.getSubjectHeader())
                    : "";
            // For part type 7 with subtype 2 the message goes to MailDecryptor using the
            // recipients and the check config ID. The outer part is kept in decryptedMimePart so
            // its headers can be reused when the message is sent on.
            if (mimePart.getPartType() == 7
                    && mimePart.getSubPartType() == 2) {
                decryptedMimePart = mimePart;
                mimePart = MailDecryptor.decryptMail(decryptedMimePart, toAddresses, smtpCheckConfigTO.getId(), dbConn);
            }
            // verify returns a three-state Boolean, as chooseRecipients relies on: null when no
            // signature was found, true for valid and false for invalid.
            MailSignatureChecker mailSignatureChecker = new MailSignatureChecker(smtpCheckConfigTO, smtpConfig, fromAddress, toAddresses, mimePart, subject);
            Boolean isValid;
            try {
                isValid = mailSignatureChecker.verify(dbConn);
            } catch (SQLException | ParseException | BoException | StatusException e) {
                throw new StatusException("Cannot send checked mail", e);
            }

            // Only with isDeleteAfter set is the check counted against the licence and can reject
            // the mail. A licence counter failure becomes SignException code 15. isMarkInvalid
            // then rejects unsigned mail and isMarkValid rejects mail with an invalid signature.
            if (smtpCheckConfigTO.isDeleteAfter()) {
                try {
                    LicenceCounters.getInstance().countEmailSignatureVerification();
                } catch (LicenceCounterException licenceException) {
                    throw new SignException(15, false,
                            "Could not verify an e-mail due to a license problem: " + licenceException.getMessage(),
                            licenceException);
                }
                if (isValid == null && smtpCheckConfigTO.isMarkInvalid()) {
                    throw new StatusException("Email does not contain a signature: rejected");
                } else if (isValid != null && !isValid && smtpCheckConfigTO.isMarkValid()) {
                    throw new StatusException("Signature of email is invalid: rejected");
                }
            }
            // With isDeleteAfter off the original recipients are kept; otherwise the address
            // configured for the check result may replace them.
            String[] recipients = chooseRecipients(smtpCheckConfigTO, isValid, toAddresses);

            // Builds a log line such as sender-><r1>, <r2>: "subject". The bracketed array is
            // reused as the SMTP recipient list below.
            StringBuilder sb = new StringBuilder(fromAddress + "->");
            String[] bracketedRecipients = Arrays.stream(recipients).map(recipient -> '<' + recipient + '>')
                    .toArray(String[]::new);
            sb.append(String.join(", ", bracketedRecipients)).append(": \"").append(subject).append('"');
            Logger.logInfo("Checked e-mail will be sent: " + sb);

            // The three values read below are required; each missing one is logged and aborts with
            // a StatusException before any connection is opened.
            if (StringUtils.isBlank(smtpCheckConfigTO.getSender())) {
                Logger.logError("Cannot send mail after signature check: send to address was null");
                throw new StatusException("Cannot send mail after signature check: Send To Address was null");
            }
            if (smtpCheckConfigTO.getLimit() == null) {
                Logger.logError("Cannot send mail after signature check: send To port was null");
                throw new StatusException("Cannot send mail after signature check: Send To Address was null");
            }
            if (smtpCheckConfigTO.isCheckSignature() == null) {
                Logger.logError("Cannot send mail after signature check: send to TLS was null");
                throw new StatusException("Cannot send mail after signature check: Send To Address was null");
            }
            // The outgoing SMTP connection settings come entirely from the check configuration,
            // not from the sign configuration used elsewhere.
            SmtpHostPort smtpHostPort = new SmtpHostPort(smtpCheckConfigTO.getSender(),
                    smtpCheckConfigTO.getLimit(), smtpCheckConfigTO.getRecipient(),
                    smtpCheckConfigTO.getSubject(), smtpCheckConfigTO.getLastRun(),
                    smtpCheckConfigTO.isCheckSignature(), smtpCheckConfigTO.getValidOnly(),
                    smtpCheckConfigTO.getTrustedOnly());
            byte[] header;
            // For a decrypted mail the original outer header is sent, updated with the decrypted
            // part's subject and content type; otherwise the parsed part's own header is used.
            if (decryptedMimePart != null) {
                decryptedMimePart.updateHeaders(mimePart.getSubjectHeader(), mimePart.getContentTypeValue());
                header = decryptedMimePart.getHeaderBytes();
            } else {
                header = mimePart.getHeaderBytes();
            }
            byte[] bodyBytes = mimePart.getBodyBytes();
            // Header and body are joined into one array; with a 300-byte header and a 1200-byte
            // body the array holds 1500 bytes and the body starts at offset 300.
            byte[] messageData = new byte[header.length + bodyBytes.length];
            System.arraycopy(header, 0, messageData, 0, header.length);
            System.arraycopy(bodyBytes, 0, messageData, header.length, bodyBytes.length);
            // Sender and recipients are wrapped in angle brackets, the form used in SMTP MAIL FROM
            // and RCPT TO commands.
            SmtpMailSender.sendMailBytes('<' + fromAddress + '>', bracketedRecipients, smtpHostPort, messageData,
                    context.getKeyStore(), context.getTrustStore(), context.getCertStore());
        } catch (IOException ex) {
            // A parse or I/O error writes an "errorA" copy only when no debug copy exists yet and
            // the getTrustAll flag is set, then is rethrown as a StatusException.
            Logger.logException(ex);
            if (!debugAlreadyCreated && smtpConfig.getTrustAll()) {
                storeDebugCopy(fromAddress, toAddresses, mailData, "errorA");
            }
            throw new StatusException("Cannot parse incoming mail for signature check: " + ex);
        } catch (SmtpResponseException ex) {
            // A send failure follows the same rule with the tag "errorB".
            Logger.logException(ex);
            if (!debugAlreadyCreated && smtpConfig.getTrustAll()) {
                storeDebugCopy(fromAddress, toAddresses, mailData, "errorB");
            }
            throw new StatusException("Cannot send checked mail: " + ex);
        }
    }

    /**
     * Returns the e-mail addresses to which the e-mail after signature checking
     * has to be sent.
     *
     * @param smtpCheckConfigTO The SmtpCheckTO containing the e-mail addresses for the "no signature",
     *                          "valid signature", and "invalid signature" case
     * @param isValid           The result of the signature check.
     * @param recipients        The original recipients of the e-mail
     * @return the original recipients if deleteAfter has not been activated. Otherwise, the e-mail
     * address configured for the "no signature", "valid signature" or "invalid signature" case,
     * or the original recipients if this address has not been configured
     */
    @NotNull
    private static
    String[] chooseRecipients(CheckSettings smtpCheckConfigTO, @Nullable Boolean isValid, String[] recipients) {

        // Worked case: with isDeleteAfter on and isValid false, a configured invalid-signature
        // address gives a one-element array holding that address; if that value is null the
        // original recipients are returned instead.
        if (!smtpCheckConfigTO.isDeleteAfter()) {
            // Forward with original To header line
            return recipients;
        }
        // Forward to different recipients depending on the signature validity status
        String[] redirected = new String[1];
        // null stands for no signature and picks the no-signature value, true the OK value, false
        // the invalid value.
        if (isValid == null) {
            redirected[0] = smtpCheckConfigTO.getNoSigDescription();
        } else if (isValid) {
            redirected[0] = smtpCheckConfigTO.getOkDescription();
        } else {
            redirected[0] = smtpCheckConfigTO.getInvalidDescription();
        }
        if (redirected[0] == null) {
            // Forward with original To header line
            return recipients;
        } else {
            return redirected;
        }
    }

    /**
     * Stores an e-mail in the inbox of the receiver
     *
     * @param fromAddress     The sender of the e-mail
     * @param toAddresses     The recipients of the e-mail. Only looked at for the identifying the
     *                        inbox to which it will be sent
     * @param mailData        The data of the incoming e-mail
     * @param debugAlreadyCreated True, if a debug file of this e-mail has already been created
     * @throws StatusException if the e-mail could not be stored
     */

    private final void storeMailInBoxes(@NotNull Long orgId, String fromAddress, String[] toAddresses, byte[] mailData, boolean debugAlreadyCreated, Long receiverId, Connection dbConn)
            throws StatusException, ErrorCodeException {
        // Handles each recipient separately. A database error or a missing inbox skips that
        // recipient, while more than one inbox aborts the whole call; recipients processed before
        // the abort stay stored.
        Objects.requireNonNull(orgId, "Can not storeMailInBoxes: orgId is null");
        EmailInboxDao emailInboxDao = new EmailInboxDao(context, session);
        for (String toAddress : toAddresses) {
            EmailInbox emailInboxExample = new EmailInbox();
            emailInboxExample.setEmailAddress(toAddress);

            List<EmailInbox> emailInboxes;
            try {
                emailInboxes = emailInboxDao.findByExample(emailInboxExample, dbConn);
            } catch (SQLException ex) {
                Logger.logInfo("Could not look up an e-mail inbox for the recipient " + toAddress + " in the database.");
                continue;
            }
            int nInboxes = emailInboxes.size();
            if (nInboxes > 1) {
                throw new StatusException("Found " + nInboxes + " e-mail inboxes for the recipient " + toAddress + " in the database.");
            }

            if (nInboxes != 1) {
                Logger.logVerbose("There is no mail box for the recipient " + toAddress + " of the received e-mail.");
                continue;
            }
            Logger.logTrace("Will store the received e-mail in the inbox of " + toAddress + ".");
            Long inboxId = emailInboxes.get(0).getId();
            // The full recipient list is passed along, not only this address, so each recipient
            // that has an inbox gets its own Email row carrying all recipients. Direct sending is
            // disabled, so the mail is always queued.
            storeMailForSignature(orgId, fromAddress, toAddresses, mailData, inboxId, debugAlreadyCreated, false, dbConn);
            // The raw mail is parsed again to find PDF parts. These are posted to the workflow of
            // this recipient.
            List<MimePart> containedAttachments = getPdfAttachments(mailData);
            // Posting happens only when the re-parsed mail holds at least one matching part; the
            // target is this recipient's workflow alone.
            if (!containedAttachments.isEmpty()) {
                sendAttachmentsToWorkflows(new String[]{toAddress}, dbConn, containedAttachments);
            }
        }
    }

    /**
     * Parse failures are turned into an ErrorCodeException with code 500 and the original
     * exception as cause.
     */
    private static List<MimePart> getPdfAttachments(byte[] mailData) throws ErrorCodeException {
        try {
            // Collect all parts of type 13 (PDF attachments)
            return collectPartsOfType(MimePart.parseBytes(null, mailData), 13);
        } catch (IOException e) {
            throw new ErrorCodeException("Error getting PDF Attachments: " + e.getLocalizedMessage(), 500, e);
        }
    }

    /**
     * Depth-first search. A part of the wanted type is returned alone, without looking at its
     * children, and results keep child order. A multipart with a text child and two type-13
     * children yields those two children; a matching root yields an immutable single-element list.
     */
    private static List<MimePart> collectPartsOfType(MimePart mimePart, int type) {
        if (type == mimePart.getPartType()) {
            return Collections.singletonList(mimePart);
        }
        Enumeration<?> mimeParts = mimePart.children();
        List<MimePart> pdfs = new ArrayList<>();
        while (mimeParts.hasMoreElements()) {
            pdfs.addAll(collectPartsOfType((MimePart) mimeParts.nextElement(), type));
        }
        return pdfs;
    }

    /**
     * Stores an e-mail in the internal e-mail database.
     *
     * @param fromAddress     The sender of the e-mail
     * @param toAddresses     The recipients of the e-mail
     * @param mailData        The data of the incoming e-mail
     * @param debugAlreadyCreated True, if a debug file of this e-mail has already been generated
     * @throws StatusException if the e-mail could not be stored or forwarded
     */

    private final void storeMailForSignature(@NotNull Long orgId, String fromAddress, String[] toAddresses, byte[] mailData,
                                             Long l_last_failure,
                                             boolean debugAlreadyCreated, boolean sendUnsignedMailDirectly, Connection dbConn)
            throws StatusException {
        // The sign configuration is required here; without one the call fails with a
        // NullPointerException before anything is parsed.
        Objects.requireNonNull(orgId, "Can not storeMailForSignature: orgId is null");
        SmtpSignConfigTO smtpConfig = Objects.requireNonNull(loadSignConfig(orgId), "Can not store mail for signature: SmtpSignTO is null.");
        Email email = new Email();
        email.setOrgId(orgId);
        // The value passed as l_last_failure is stored as the mail's inbox ID; the direct store
        // path passes null.
        email.setEmailInboxId(l_last_failure);

        // A null or empty sender is stored as a single space, so the MAIL FROM built from it later
        // is never "<>".
        email.setMailfrom(fromAddress != null && !fromAddress.isEmpty() ? fromAddress : " ");
        email.setFailureCount(0);

        // mimePartsToSign collects the parts that get EmailPart rows. n_mixed_parts is used as a
        // flag: non-zero means something was selected for signing or encryption.
        List<MimePart> mimePartsToSign = new LinkedList<>();
        int n_mixed_parts = 0;
        // A non-blank certificate name switches to header mode. There, a message carrying a header
        // of that name is signed as a whole, and the header value becomes its file name.
        String headerName = smtpConfig.getCertificateName();
        // Both maps are copied from the configuration and logged entry by entry; keys of the first
        // are subject patterns, keys of the second are recipient addresses.
        Map<String, String> subjectReplacements = new HashMap<>();
        Logger.logInfo(smtpConfig.getExtraHeaders().size() + " SMTP signature subject replacements configured.");
        smtpConfig.getExtraHeaders().forEach((key, value) -> {
            subjectReplacements.put(key, value);
            Logger.logInfo("The regular expression pattern '" + key + "' in the subject of incoming e-mails will be replaced with '" + value + "'.");
        });
        Map<String, String> addressDiversions = new HashMap<>();
        Logger.logInfo(smtpConfig.getHeaders().size() + " SMTP signature To address diversions configured.");
        smtpConfig.getHeaders().forEach((key, value) -> {
            addressDiversions.put(key, value);
            Logger.logInfo("Incoming e-mails for " + key + " will be diverted to " + value + ".");
        });

        try {

            // The mail is parsed once; the selection, the diversions and the subject replacements
            // below all work on this parsed tree.
            MimePart mimePart = MimePart.parseBytes(null, mailData);
            String subject = mimePart.getSubjectHeader();
            if (null != subject) {
                subject = HeaderDecoder.decode(subject);
            }
            if (StringUtils.isNotBlank(headerName)) {
                String hval = mimePart.getHeader(headerName);
                if (null != hval) {
                    Logger.logVerbose("Value of file name header \"" + headerName + "\" is \"" + hval + "\".");
                    n_mixed_parts++;
                    mimePartsToSign.add(mimePart);
                    // One leading "<" and one trailing ">" are stripped, so a header value "<abc>"
                    // gives the file name "abc.eml".
                    if (hval.startsWith("<")) {
                        hval = hval.substring(1);
                    }
                    if (hval.endsWith(">")) {
                        hval = hval.substring(0, hval.length() - 1);
                    }
                    mimePart.setFileName(hval + ".eml");
                } else {
                    Logger.logWarning("File name header \"" + headerName + "\" not found in incoming e-mail. Will not sign this e-mail.");
                }
            } else {
                // Condition mode: the sign and encrypt conditions of the configuration's org
                // decide what is signed or encrypted.
                Logger.logVerbose("Looking for sign/encrypt conditions in data base");
                List<EmailSignCon> signConditions = loadSignConditions(smtpConfig.getOrgId());
                List<EmailEncrCon> encryptConditions = loadEncryptConditions(smtpConfig.getOrgId());
                if (CollectionUtils.isNotEmpty(signConditions) || CollectionUtils.isNotEmpty(encryptConditions)) {
                    // A single-part mail is tested as a whole. The first matching sign condition
                    // sets the condition ID and signature mode, and the first matching encrypt
                    // condition sets the encryption condition ID.
                    if (!(mimePart instanceof MultipartPart)) {
                        try {
                            for (EmailSignCon emailSignCon : signConditions) {
                                if (ConditionEvaluator.evaluate(emailSignCon.getCondition(), mimePart, subject, fromAddress, toAddresses)) {
                                    email.setSignConditionId(emailSignCon.getId());
                                    email.setSignatureMode(emailSignCon.getSignatureMode());
                                    break;
                                }
                            }
                            for (EmailEncrCon emailEncrCon : encryptConditions) {
                                if (ConditionEvaluator.evaluate(emailEncrCon.getCondition(), mimePart, subject, fromAddress, toAddresses)) {
                                    email.setEncryptConditionId(emailEncrCon.getId());
                                    // The certificate check can clear the encryption condition ID
                                    // again when a recipient has no certificate.
                                    checkEncryptionCertificates(email, Arrays.asList(toAddresses), emailEncrCon, smtpConfig.getOrgId(), dbConn);
                                    break;
                                }
                            }
                            // The flag is recomputed from whether a sign condition matched, so an
                            // encryption match alone leaves it at zero here.
                            n_mixed_parts = email.getSignConditionId() != null ? 1 : 0;

                        } catch (Exception e) {
                            // An exception from any condition stops the evaluation of this mail;
                            // settings made before it stay on the Email, and the mail is only
                            // queued for signing if the flag was set.
                            Logger.logException(e);
                            Logger.logWarning("E-mail signature/encryption conditions could not be evaluated for this e-mail. Please check the conditions in your data base. This e-mails will not be signed.");
                        }
                        if (n_mixed_parts != 0) {
                            mimePartsToSign.add(mimePart);
                        }
                    } else {
                        // Only multipart/mixed mails are tested part by part; other multipart
                        // subtypes, or none, are neither signed nor encrypted.
                        MultipartPart multipartPart = (MultipartPart) mimePart;
                        String multipartSubtype = multipartPart.getSubtype();
                        if (multipartSubtype == null) {
                            Logger.logInfo("Incoming mail is of type " + multipartPart.getContentType() + " and will not be signed or encrypted.");
                        } else if (multipartSubtype.equalsIgnoreCase("MIXED")) {
                            // Sign conditions are tried in order. The first one that matches a
                            // child and carries a mode fixes the signature mode, every child it
                            // matches is queued for signing, and the loop stops. A condition that
                            // fails on a child is logged and skipped only for that child.
                            for (EmailSignCon emailSignCon : signConditions) {
                                if (email.getSignatureMode() == null || email.getSignatureMode().equals(emailSignCon.getSignatureMode())) {
                                    for (int i = 0; i < multipartPart.getChildCount(); i++) {
                                        MimePart child = (MimePart) multipartPart.getChildAt(i);
                                        try {
                                            if (ConditionEvaluator.evaluate(emailSignCon.getCondition(), child, subject, fromAddress, toAddresses)) {
                                                email.setSignConditionId(emailSignCon.getId());
                                                email.setSignatureMode(emailSignCon.getSignatureMode());
                                                mimePartsToSign.add(child);
                                            }
                                        } catch (Exception ex) {
                                            Logger.logException(ex);
                                            Logger.logWarning("E-mail signature condition " + emailSignCon.getCondition() + " could not be evaluated for the " + i + ". MIME part of this e-mail. Please check the conditions in your data base. This condition will not be used.");
                                        }
                                    }
                                    if (email.getSignatureMode() != null) {
                                        n_mixed_parts = 1;
                                        break;
                                    }
                                }
                            }
                            // Each encrypt condition is tested against every child; the first
                            // condition whose ID is still set after the certificate check marks
                            // the mail as selected and ends the loop.
                            for (EmailEncrCon emailEncrCon : encryptConditions) {
                                for (int i = 0; i < multipartPart.getChildCount(); i++) {
                                    MimePart child = (MimePart) multipartPart.getChildAt(i);
                                    try {
                                        if (ConditionEvaluator.evaluate(emailEncrCon.getCondition(), child, subject, fromAddress, toAddresses)) {
                                            email.setEncryptConditionId(emailEncrCon.getId());
                                            checkEncryptionCertificates(email, Arrays.asList(toAddresses), emailEncrCon, smtpConfig.getOrgId(), dbConn);
                                        }
                                    } catch (Exception ex) {
                                        Logger.logException(ex);
                                        Logger.logWarning("E-mail encryption condition " + emailEncrCon.getCondition() + " could not be evaluated for the " + i + ". MIME part of this e-mail. Please check the conditions in your data base. This condition will not be used.");
                                    }
                                }
                                if (email.getEncryptConditionId() != null) {
                                    n_mixed_parts = 1;
                                    break;
                                }
                            }
                            // Only a log message; an encryption match can still send the mail to
                            // the queue with no parts to sign.
                            if (mimePartsToSign.isEmpty()) {
                                Logger.logInfo("Incoming mail has no part of a type to be signed and will not be signed.");
                            }
                        } else {
                            Logger.logInfo("Incoming mail is of type " + multipartPart.getContentType() + " (multipart, but not MIXED) and will not be signed or encrypted.");
                        }
                    }
                } else {
                    Logger.logWarning("No entries in data base. No e-mails will be signed or encrypted.");
                }
            }

            // Diversions and subject replacements are applied after the selection, so conditions
            // see the original subject and recipients. applySubjectReplacements returns the
            // resulting subject.
            mimePart.applyAddressDiversions(addressDiversions);

            subject = mimePart.applySubjectReplacements(subjectReplacements);
            // An empty or missing subject is stored as "<no subject>".
            if (subject == null || subject.isEmpty()) {
                subject = "<no subject>";
            }
            email.setSubject(subject);
            // The stored header and body are the modified ones, while mailData still holds the
            // received bytes unchanged.
            email.setHeader(mimePart.getHeaderBytes());
            email.setRootBodyPart(mimePart.getBodyBytes());
        } catch (IOException ex) {
            Logger.logException(ex);
            // A parse error writes an "errorC" copy under the same rule as the other error paths
            // and ends the call.
            if (!debugAlreadyCreated && smtpConfig.getTrustAll()) {
                storeDebugCopy(fromAddress, toAddresses, mailData, "errorC");
            }
            throw new StatusException("Cannot parse incoming mail: " + ex);
        }

        // Direct sending needs the caller's permission, no part selected and no encryption
        // condition left. The forwarded bytes are the original mailData sent to the original
        // recipients, so diversions and subject replacements do not apply on this path.
        if (sendUnsignedMailDirectly && n_mixed_parts == 0 && email.getEncryptConditionId() == null) {
            Logger.logVerbose("Email " + email.getId() + " will not be signed or encrypted, sending directly.");
            // The getUseSsl flag enables an "unsigned" copy of each mail that is forwarded without
            // signing.
            if (!debugAlreadyCreated && smtpConfig.getUseSsl()) {
                storeDebugCopy(fromAddress, toAddresses, mailData, "unsigned");
                debugAlreadyCreated = true;
            }

            // Builds the log text in the form sender-><r1>, <r2>: "subject" and fills the
            // bracketed recipient array for the SMTP send.
            String logMessage = email.getMailfrom() + "->";
            String[] bracketedToAddresses = new String[toAddresses.length];

            for (int i = 0; i < toAddresses.length; i++) {
                String toAddress = toAddresses[i];
                String bracketedToAddress = '<' + toAddress + '>';
                bracketedToAddresses[i] = bracketedToAddress;
                if (i > 0) {
                    logMessage += ", ";
                }
                logMessage += bracketedToAddress;
            }
            logMessage = logMessage + ": \"" + email.getSubject() + '"';
            Logger.logInfo("E-mail will be forwarded: " + logMessage);
            try {
                // Three required values are checked before sending; the StatusExceptions thrown
                // here are caught below like any send error.
                if (StringUtils.isBlank(smtpConfig.getHost())) {
                    throw new StatusException("Send to address was null");
                }
                if (smtpConfig.getAuthType() == null) {
                    throw new StatusException("Send to port was null");
                }
                if (smtpConfig.getEnabled() == null) {
                    throw new StatusException("Send to tls was null");
                }
                // Direct forwarding uses the SMTP settings of the sign configuration, unlike
                // verifyMail, which uses the check configuration.
                SmtpHostPort smtpHostPort = new SmtpHostPort(smtpConfig.getHost(),
                        smtpConfig.getAuthType(), smtpConfig.getUsername(),
                        smtpConfig.getPassword(), null,
                        smtpConfig.getEnabled(), smtpConfig.getSignEnabled(),
                        smtpConfig.getVerifyEnabled());
                SmtpMailSender.sendMailBytes('<' + email.getMailfrom() + '>',
                        bracketedToAddresses, smtpHostPort, mailData, context.getKeyStore(), context.getTrustStore(), context.getCertStore());
            } catch (Exception ex) {
                // Any failure, including a missing setting, may write an "errorE" copy and is
                // rethrown as a StatusException.
                Logger.logException(ex);
                if (!debugAlreadyCreated && smtpConfig.getTrustAll()) {
                    storeDebugCopy(fromAddress, toAddresses, mailData, "errorE");
                }
                throw new StatusException("Cannot forward e-mail: " + ex);
            }

        } else {
            // Queue path: the Email row is inserted first so its ID can be set on the recipient
            // and part rows that follow. All three kinds of rows use the caller's connection, and
            // no commit is made here.
            email.setSigned(false);
            Logger.logVerbose("E-mail is put into the signature/encryption queue.");
            try {
                insertBo(email, dbConn);
                for (String fromAddress1 : toAddresses) {
                    // Recipients are lower-cased before the diversion lookup, so only lower-case
                    // diversion keys can match; a recipient without a diversion is stored as its
                    // lower-case address.
                    String recipientStr = fromAddress1.toLowerCase();
                    String dest = addressDiversions.get(recipientStr);
                    if (dest == null) {
                        dest = recipientStr;
                    }
                    EmailRecipient emailRecipient = new EmailRecipient();
                    emailRecipient.setEmailId(email.getId());
                    emailRecipient.setRecipient(dest);

                    upsertBo(emailRecipient, dbConn, false);
                }
                // A mail with no recipients is rejected here; the exception is caught below and
                // rethrown as a StatusException.
                if (toAddresses.length < 1) {
                    throw new StatusException("No recipients given for incoming e-mail.");
                }
                // Each selected part gets one EmailPart row whose to-be-signed bytes depend on the
                // signature mode.
                for (int i = 0; i < mimePartsToSign.size(); i++) {
                    MimePart mimePart = mimePartsToSign.get(i);
                    EmailPart emailPart = new EmailPart();
                    emailPart.setEmailId(email.getId());
                    String part_id = null;
                    Integer sigModeObj = email.getSignatureMode();
                    // A missing signature mode becomes -1, which falls through to the header or
                    // per-part branch.
                    int sigMode = (null == sigModeObj) ? -1 : sigModeObj;
                    byte[] toBeSignedBytes;
                    // Modes 2 and 3 sign the stored, modified root body, the same bytes for every
                    // part. Header mode signs the whole received mail; otherwise each part gives
                    // its own signable bytes.
                    if (sigMode == 2 || sigMode == 3) {
                        toBeSignedBytes = email.getRootBodyPart();
                    } else if (StringUtils.isNotBlank(headerName)) {
                        toBeSignedBytes = mailData;
                        Logger.logVerbose("The to be signed part of the e-mail is the complete e-mail.");
                        part_id = mimePart.getPartName();
                    } else {
                        toBeSignedBytes = mimePart.getSignableBytes();
                        part_id = mimePart.getPartName();
                    }
                    // Mode 4 requires the bytes to be a PDF document and rejects the mail
                    // otherwise.
                    if (sigMode == 4) {
                        if (!StringUtils.isPdf(toBeSignedBytes)) {
                            throw new StatusException("To be signed part of this e-mail part not a PDF document, so no PDF signature can be created.");
                        }
                    }
                    if (null == toBeSignedBytes) {
                        throw new StatusException("To be signed part of this e-mail part is null");
                    }
                    emailPart.setTobeSigned(toBeSignedBytes);
                    Logger.logVerbose("To be signed part " + (i + 1) + " has length " + toBeSignedBytes.length);
                    // Parts without a name, including all parts in modes 2 and 3, get the file
                    // name "signature".
                    if (null == part_id) {
                        part_id = "signature";
                    }
                    emailPart.setTbsFilename(part_id);
                    BusinessLogicRegistry.getInstance(EmailPartDao.class).insertBo(emailPart, dbConn);
                }
                Logger.logVerbose("Wrote the received e-mail " + email.getId() + " to the data base");
            } catch (Exception ex) {
                // Any failure while queuing may write an "errorF" copy; rows already inserted on
                // this connection are not removed here.
                Logger.logException(ex);
                if (!debugAlreadyCreated && smtpConfig.getTrustAll()) {
                    storeDebugCopy(fromAddress, toAddresses, mailData, "errorF");
                }
                throw new StatusException("Cannot insert email into data base: " + ex);
            }
        }
    }

    private static
    void checkEncryptionCertificates(@NotNull Email email, List<String> toAddresses, @NotNull EmailEncrCon emailEncrCon, @NotNull Long orgId, @NotNull Connection dbConn) throws SQLException, BoException, StatusException {
        Objects.requireNonNull(email, "Email can not be null");
        Objects.requireNonNull(emailEncrCon, "EncryptionCondition can not be null");
        Objects.requireNonNull(emailEncrCon.getEncryptionMode(), "EncryptionMode of encryptionCondition can not be null");
        Objects.requireNonNull(orgId, "OrgId can not be null");
        Objects.requireNonNull(dbConn, "OpenedConnection can not be null");
        // Acts only when no sign condition was chosen and the encryption mode is 1. If any
        // recipient lacks a certificate, the encryption condition is cleared, which can let the
        // caller send the mail directly; otherwise the Email is left as it is.
        if (email.getSignConditionId() == null && emailEncrCon.getEncryptionMode().intValue() == 1) {

            byte[][] recipientCertificates = RecipientCertificates.getRecipientCertificates(toAddresses, orgId, dbConn);

            List<String> recipientsWithoutCert = RecipientCertificates.findRecipientsWithoutCert(toAddresses, recipientCertificates);
            if (!recipientsWithoutCert.isEmpty()) {
                email.setEncryptConditionId((Long) null);
                Logger.logVerbose("Received email that should be encrypted, but no suitable certificate found for at least one recipient. Sending unencrypted is allowed, so might send the mail directly.");
            }
        }

    }

    /**
     * Deletes an e-mail and it sub-objects (recipients and parts) from the DB
     *
     * @param emailId The e-mail ID
     * @throws StatusException if an error occured
     */

    private final void deleteMail(Long emailId, Connection dbConn) throws StatusException {
        // Rows are deleted in order: recipients and parts referencing the ID go first, then the
        // e-mail itself, which must match exactly one row. Every failure, including a count other
        // than 1, is rethrown as a StatusException with the cause attached.
        Logger.logVerbose("Delete e-mail " + emailId);
        try {
            EmailRecipient emailRecipientExample = new EmailRecipient();
            emailRecipientExample.setEmailId(emailId);
            long n_deleted = BusinessLogicRegistry.getInstance(EmailRecipientDao.class).deleteBoCount(emailRecipientExample, dbConn);
            Logger.logVerbose("Deleted " + n_deleted + " e-mail recipients");
            EmailPart emailPartExample = new EmailPart();
            emailPartExample.setEmailId(emailId);
            n_deleted = BusinessLogicRegistry.getInstance(EmailPartDao.class).deleteBoCount(emailPartExample, dbConn);
            Logger.logVerbose("Deleted " + n_deleted + " e-mail parts.");
            Email emailExample = new Email();
            emailExample.setId(emailId);

            n_deleted = deleteBoCount(emailExample, dbConn);
            if (n_deleted != 1) {
                throw new StatusException("Deleted " + n_deleted + " e-mails instead of 1 with ID " + emailId);
            }

        } catch (Exception ex) {
            throw new StatusException("Could not delete e-mail with ID + " + emailId + ": " + ex.getMessage(), ex);
        }
    }


    /**
     * Deletes all the e-mails of one organization together with their recipients and parts
     *
     * @param orgId The orgId of the organization whose e-mails shall be deleted
     * @return The number of deleted e-mails
     * @throws SQLException    if an error has occured
     * @throws StatusException If an error has occurred
     */


    public
    long deleteMailsOfOrg(@NotNull Long orgId, Connection dbConn)
            throws SQLException, StatusException {
        // Deletes the org's mails one by one and returns the number found. The first failure stops
        // the loop, and deletions already made on the connection stay in place.
        Objects.requireNonNull(orgId, "Can not delete all EmailSignCon objects for null orgId");
        Email emailExample = new Email();
        emailExample.setOrgId(orgId);
        List<Email> mails = findByExample(emailExample, dbConn);
        for (Email email : mails) {
            deleteMail(email.getId(), dbConn);
        }
        return mails.size();
    }


    /**
     * Loads the EmailSignCon objects applying to one organization
     * @param orgId  The orgId of the organization
     * @throws StatusException If an error has occurred
     */


    private
    List<EmailSignCon> loadSignConditions(Long orgId) throws StatusException {

        try {
            // DAO and error-code failures are wrapped in a StatusException that keeps the original
            // as cause.
            return SecPkiSessionRegistry.getInstance().getEmailSignConDao().loadByOrgId(orgId);
        } catch (DaoException | ErrorCodeException e) {
            throw new StatusException("Could not retrieve email sign conditions from data base: "+e, e);
        }
    }

    /**
     * Loads the EmailEncrCon objects applying to one organization
     * @param orgId  The orgId of the organization
     * @return The EmailEncrCon objects
     * @throws StatusException If an error has occurred
     */


    private
    List<EmailEncrCon> loadEncryptConditions(Long orgId)
            throws StatusException {

        try {
            // Same lookup for encrypt conditions; the wrapping StatusException carries the
            // original only as message text.
            return SecPkiSessionRegistry.getInstance().getEmailEncrConDao().loadByOrgId(orgId);
        } catch (ErrorCodeException | DaoException e) {
            throw new StatusException("Could not retrieve email encrypt conditions from data base: "+e);
        }
    }

    /**
     * Checks an SMTP login and returns the user ID, or null when the PIN check fails.
     */
    @Override
    public Long authenticate(String bareUserName, String password, Connection dbConn) throws StatusException {
        Logger.logVerbose("Checking SMTP login of " + bareUserName);
        String orgShortName = null;
        // Splits at the first '@': "user@org" gives user name "user" and org short name "org".
        // Without an '@' the whole name is used and the org short name stays null.
        int posAt = bareUserName.indexOf('@');
        String userName;
        if (posAt < 0){
            Logger.logError("SMTP user name \""+bareUserName+"\" does not contain an '@'. Hence, no org short name is contained. Will use the first org in the database for user authentication.");
            userName = bareUserName;
        } else {
            userName = bareUserName.substring(0, posAt);
            orgShortName = bareUserName.substring(posAt+1);
        }

        PinAccountManager accountProvider = new PinAccountManager(context, session);
        PinTanFlagsResponse response;
        try{
            response = accountProvider.authenticatePin(dbConn, userName, password, orgShortName);
            // The connection is committed directly after the PIN check; any failure in either step
            // becomes a StatusException.
            dbConn.commit();
        } catch (Exception e) {
            throw new StatusException("SMTP login could not be checked: "+e, e);
        }

        Long userId = null;
        // The user ID is taken from the response's timestamp value and only when its flag is set;
        // otherwise null is returned.
        if (response.getFlag()) {
            userId = response.getTimestamp();
        }
        Logger.logVerbose("Authenticated userID of the SMTP sender: "+userId);
        return userId;
    }

    /**
     * The SMTP signing configuration of the organization; null when it has none.
     */
    private static SmtpSignConfigTO loadSignConfig(@NotNull Long orgId) throws StatusException {
        // A StatusException passes through unchanged; any other exception is wrapped with the org
        // ID in the message.
        try {
            return SecPkiSessionRegistry.getInstance().getSmtpConfigService().loadSignConfig(orgId);
        } catch (StatusException e) {
            throw e;
        } catch (Exception e) {
            throw new StatusException("Cannot load the SMTP signing configuration of org '" + orgId + "': " + e.getMessage(), e);
        }
    }

    /**
     * The configuration of the signature check of incoming mails of the organization.
     */
    private static CheckSettings loadCheckConfig(@NotNull Long orgId) throws StatusException {
        try {
            // Same handling as loadSignConfig; callers treat a null result as an error, since none
            // of them replaces a missing check configuration.
            return SecPkiSessionRegistry.getInstance().getSmtpConfigService().loadSigcheckConfig(orgId);
        } catch (StatusException e) {
            throw e;
        } catch (Exception e) {
            throw new StatusException("Cannot load the signature check configuration of org '" + orgId + "': " + e.getMessage(), e);
        }
    }
}
