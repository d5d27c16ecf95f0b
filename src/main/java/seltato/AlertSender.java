package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mail.SmtpHostPort;

/**
 * Sends the alert messages of the server to the alert administrators: as an SMS to the number of
 * the administrator, charged to the default organisation, and as an e-mail through the given SMTP
 * server. Either channel is skipped when its address is missing.
 */
public class AlertSender {

    private static final String SUBJECT = "Alert";

    private final AppContext context;

    public AlertSender(AppContext context) {
        this.context = context;
    }

    /**
     * Sends the alert text.
     *
     * @param text the text of the alert
     * @param smsNumber the phone number for the SMS, or null for none
     * @param email the address of the e-mail, or null for none
     * @param sender the SMS sender name or number, null for the one of the SMS settings
     * @param mailHost the SMTP server, or null to use the SMTP server of the server settings
     * @param ccadr a copy address of the e-mail, or null
     * @param attachments attachments of the e-mail, or null
     * @param mailFrom the sender address of the e-mail
     * @param mailUser the user name for the SMTP server, null without authentication
     * @param mailPassword the password for the SMTP server
     * @param mailPort the port of the SMTP server
     * @param tls whether the SMTP connection starts with TLS
     * @return true when every channel that had an address was sent
     * @throws StatusException the SMS or the e-mail could not be sent
     */
    public boolean send(String text, String smsNumber, String email, String sender, String mailHost,
                        String ccadr, MailAttachment[] attachments, String mailFrom, String mailUser,
                        String mailPassword, int mailPort, boolean tls) throws StatusException {
        // Starts as true, so with neither address nothing is sent and the call still returns true.
        boolean sent = true;
        if (StringUtils.isNotEmpty(smsNumber)) {
            // A failed SMS throws instead of setting sent to false, so the e-mail is then not
            // tried at all.
            sendSms(text, smsNumber, sender);
        }
        if (StringUtils.isNotEmpty(email)) {
            // Only with an explicit host are mailPort, mailUser, mailPassword and tls used;
            // otherwise the server's SMTP settings apply and these arguments are ignored.
            SmtpHostPort hostPort = StringUtils.isNotEmpty(mailHost)
                    ? new SmtpHostPort(mailHost, mailPort, mailUser, mailPassword, null, tls, null, null, 0L)
                    : context.getSmtpHostPort();
            // Only the result of the mail sets the return value.
            sent = context.getMailSender().sendMail(text, SUBJECT, email, ccadr, mailFrom, null, attachments,
                    hostPort, null, 0, 0, false);
            if (!sent) {
                Logger.logWarning("The alert mail to " + email + " was not sent.");
            }
        }
        return sent;
    }

    private void sendSms(String text, String smsNumber, String sender) throws StatusException {
        Connection connection = null;
        try {
            // The connection is needed only to look up the default organisation the SMS is charged
            // to. The finally block gives it back even when sending fails.
            connection = context.openConnection();
            Long orgId = context.getDefaultOrgId(connection);
            SmsSender.sendSms(new SmsMessage(smsNumber, text, null, sender), orgId, sender, connection);
        } catch (SQLException e) {
            // An SQLException becomes a StatusException, so callers deal with only one exception
            // type.
            throw new StatusException("Cannot send the alert SMS: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                context.closeConnection(connection);
            }
        }
    }
}
