package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Base64;
import java.util.List;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SoftSignUnit;

/**
 * The signature queue of the SMTP signing gateway: it takes on the mails that
 * {@link IncomingMailProcessor} put into the queue (Email rows not signed yet that belong to no
 * inbox), has their parts to be signed by the sender's soft sign unit of the organisation (the
 * one whose certificate names the sender's address), and sends them signed to the send-to server
 * of the gateway's settings. A part named "signature" is the
 * whole mail, which goes out as S/MIME (multipart/signed); any other part gets its signature
 * attached beside it as "name.pkcs7". A mail that an encryption rule matched is not sent (the
 * queue does not encrypt). A sent mail is kept as signed; a mail that fails is tried again on the
 * next round until its failures reach the settings' maximum.
 */
public class MailSignatureQueue extends Thread {

    /** How often the queue is looked at. */
    private static final long INTERVAL_MILLIS = 3000L;

    /** Seconds a mail waits for a sign unit. */
    private static final int SIGN_WAIT_SECONDS = 60;

    private final AppContext context;

    public MailSignatureQueue(AppContext context) {
        super("MailSignatureQueue");
        // As a daemon, the queue never keeps the JVM running.
        setDaemon(true);
        this.context = context;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            processQueue();
            try {
                sleep(INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // Catching the interrupt clears the interrupted flag, so the loop must be left
                // here. Otherwise isInterrupted would not see the interrupt.
                return;
            }
        }
    }

    /**
     * Signs and sends the queued mails once.
     *
     * @return the number of mails sent
     */
    int processQueue() {
        int sent = 0;
        Connection connection = null;
        // The scope is opened before the connection is registered in it. It is closed in finally
        // even when opening the connection fails.
        SecPkiSessionRegistry.getInstance().initRequestScope();
        try {
            connection = context.openConnection();
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);
            IncomingMailProcessor emails = new IncomingMailProcessor(context, null);
            Email filter = new Email();
            filter.setSigned(Boolean.FALSE);
            for (Email email : emails.findByExample(filter, connection)) {
                // A mail with an inbox id belongs to an inbox, not to this queue.
                if (email.getEmailInboxId() != null) {
                    continue;
                }
                SmtpSignConfig config = new SmtpSignConfigDao(context, null).findByOrgId(email.getOrgId(), connection);
                // A missing config or maximum counts as 0. A mail is skipped once its failures
                // exceed the maximum. With maxRetry 2 it is tried at counts null, 1 and 2, which
                // is three attempts. With 0 it is tried once.
                int maxRetry = config == null || config.getMaxRetry() == null ? 0 : config.getMaxRetry();
                if (email.getFailureCount() != null && email.getFailureCount() > maxRetry) {
                    continue;
                }
                // The update row carries only the outcome. The key below selects the row by id
                // alone.
                Email update = new Email();
                try {
                    send(email, SmtpSignConfigTO.fromSignConfig(config), connection);
                    update.setSigned(Boolean.TRUE);
                    sent++;
                } catch (Exception e) {
                    Logger.logException(e, "The queued e-mail " + email.getId() + " could not be signed and sent.");
                    update.setFailureCount(email.getFailureCount() == null ? 1 : email.getFailureCount() + 1);
                    update.setLastFailure(System.currentTimeMillis());
                }
                Email key = new Email();
                key.setId(email.getId());
                emails.replaceBo(update, key, connection);
                // Each mail's outcome is committed on its own. A later error and rollback then
                // cannot undo an earlier mail's signed flag, so that mail is not sent again.
                context.commit(connection);
            }
        } catch (Exception e) {
            // This covers errors outside a single send, such as a lookup, update or commit. It
            // rolls back what was not yet committed.
            context.rollback(connection, "The signature queue of the e-mails could not be processed.", e);
        } finally {
            try {
                SecPkiSessionRegistry.getInstance().getRequestScope().close();
            } catch (Exception e) {
                Logger.logException(e);
            }
            context.closeConnection(connection);
        }
        return sent;
    }

    /**
     * Signs the parts of the mail and sends it to its recipients through the send-to server.
     */
    private void send(Email email, SmtpSignConfigTO config, Connection connection) throws Exception {
        if (email.getEncryptConditionId() != null) {
            // This check comes before any signing, so no sign unit is activated for a mail that is
            // not sent.
            throw new StatusException("The mail is to be encrypted, which this queue does not do; it is not sent.");
        }
        EmailPart partFilter = new EmailPart();
        partFilter.setEmailId(email.getId());
        List<EmailPart> parts = new EmailPartDao(context, null).findByExample(partFilter, connection);
        EmailRecipient recipientFilter = new EmailRecipient();
        recipientFilter.setEmailId(email.getId());
        List<String> recipients = new ArrayList<>();
        for (EmailRecipient recipient : new EmailRecipientDao(context, null).findByExample(recipientFilter, connection)) {
            // Recipients are put in angle brackets, the form the SMTP envelope uses.
            recipients.add('<' + recipient.getRecipient() + '>');
        }

        SignJob[] jobs = new SignJob[parts.size()];
        for (int i = 0; i < jobs.length; i++) {
            // Jobs are made in the same order as the parts. buildMail pairs jobs[i] with
            // parts.get(i).
            jobs[i] = new SignJob(parts.get(i).getTobeSigned(), connection);
        }
        // A mail with no parts activates no sign unit and is built without signatures.
        if (jobs.length > 0) {
            SignUnit2 unit = context.getSoftSignManager().activateSoftSignUnit(senderUnit(email, connection), connection);
            // Each job waits up to SIGN_WAIT_SECONDS for the unit.
            context.getSignUnitManager().signDocuments(jobs, unit, null, null, null, null, false, true, SIGN_WAIT_SECONDS, connection);
        }
        byte[] mail = buildMail(email, parts, jobs);

        if (StringUtils.isBlank(config.getHost())) {
            throw new StatusException("Send to address was null");
        }
        SmtpHostPort server = new SmtpHostPort(config.getHost(), config.getAuthType(), config.getUsername(),
                config.getPassword(), null, Boolean.TRUE.equals(config.getEnabled()), config.getSignEnabled(), config.getVerifyEnabled());
        // The trimmed sender in angle brackets becomes the envelope sender.
        SmtpMailSender.sendMailBytes('<' + email.getMailfrom().trim() + '>', recipients.toArray(new String[0]), server, mail,
                context.getKeyStore(), context.getTrustStore(), context.getCertStore());
        Logger.logInfo("Signed e-mail " + email.getId() + " sent to " + recipients + ".");
    }

    /**
     * The active soft sign unit of the organisation whose certificate names the sender's address
     * (as its subject's e-mail address or an alternative name), as S/MIME signer certificates do.
     */
    private static SoftSignUnit senderUnit(Email email, Connection connection) throws Exception {
        String sender = email.getMailfrom().trim();
        for (SoftSignUnit unit : SecPkiSessionRegistry.getInstance().getSoftSignUnitDao()
                .listSoftSignUnitsForUserOrGroup(null, null, email.getOrgId(), null)) {
            // A unit without a certificate cannot name the sender, so it is skipped.
            if (unit.getCertificate() == null) {
                continue;
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(unit.getCertificate()));
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            // an alternative name of type 1 is an e-mail address (rfc822Name)
            if (names != null && names.stream().anyMatch(name -> Integer.valueOf(1).equals(name.get(0)) && sender.equalsIgnoreCase((String) name.get(1)))
                    || sender.equalsIgnoreCase(new X509CertImpl(unit.getCertificate()).getSubject().getEmailAddress())) {
                return unit;
            }
        }
        throw new StatusException("The organisation has no soft sign unit for the sender " + sender + ".");
    }

    /**
     * The mail as it is sent: its headers and its body, with the signatures of its parts.
     */
    static byte[] buildMail(Email email, List<EmailPart> parts, SignJob[] jobs) throws IOException {
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        mail.write(email.getHeader());
        // This branch applies only when the single part is named "signature".
        if (parts.size() == 1 && "signature".equals(parts.get(0).getTbsFilename())) {
            String boundary = MultipartPart.createBoundary();
            // The stored header is followed directly by this Content-Type field. Its "\r\n\r\n"
            // ends the header block. Every character here is ASCII, so ISO-8859-1 writes it byte
            // for byte.
            mail.write(("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256;"
                    + " boundary=\"" + boundary + "\"\r\n\r\nThis is an S/MIME signed message\r\n\r\n--" + boundary + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // the part as it was signed; the line break before the boundary belongs to the boundary
            mail.write(parts.get(0).getTobeSigned());
            // The MIME encoder breaks the base64 into lines of at most 76 characters.
            mail.write(("\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n"
                    + Base64.getMimeEncoder().encodeToString(signature(jobs[0])) + "\r\n--" + boundary + "--\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            return mail.toByteArray();
        }
        // The header and root body are parsed together as one MIME tree.
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        whole.write(email.getHeader());
        whole.write(email.getRootBodyPart());
        MimePart root = MimePart.parseBytes(null, whole.toByteArray());
        for (int i = 0; i < parts.size(); i++) {
            for (int c = 0; c < root.getChildCount(); c++) {
                MimePart child = (MimePart) root.getChildAt(c);
                // Each signature is inserted right after the first child with the same part name.
                // A part with no matching child adds no signature.
                if (parts.get(i).getTbsFilename().equals(child.getPartName())) {
                    MimePart signature = new MimePart(root, UploadRequest.TYPE_PKCS7_SIGNATURE, signature(jobs[i]),
                            UploadRequest.ENCODING_BASE64, parts.get(i).getTbsFilename() + ".pkcs7");
                    signature.setFileName(parts.get(i).getTbsFilename() + ".pkcs7");
                    // Inserting at c + 1 shifts the later children. The break leaves the scan, and
                    // the next part scans again from 0.
                    root.insert(signature, c + 1);
                    break;
                }
            }
        }
        mail.write(root.getBodyBytes());
        return mail.toByteArray();
    }

    /** The detached signature a job made. */
    private static byte[] signature(SignJob job) throws IOException {
        // A suffix is preferred over the signed data. If neither is present this throws, so
        // buildMail never writes a part without its signature.
        byte[] signature = job.getSuffix() != null ? job.getSuffix() : job.getSignedData();
        if (signature == null) {
            throw new IOException("No signature was created.");
        }
        return signature;
    }
}
