/*
 * Lists the SMTP commands the session understands, each paired with the text it is written as on
 * the wire. It also defines the small set of commands allowed before the connection uses TLS.
 */
package seltato;

import java.util.Arrays;
import java.util.List;

public enum SmtpCommand {
    EHLO("EHLO"),
    HELO("HELO"),
    MAIL("MAIL"),
    RCPT("RCPT"),
    DATA("DATA"),
    RSET("RSET"),
    NOOP("NOOP"),
    QUIT("QUIT"),
    VRFY("VRFY"),
    AUTH("AUTH"),
    STARTTLS("STARTTLS"),
    AUTH_LOGIN("AUTH LOGIN"),
    AUTH_XOAUTH2("AUTH XOAUTH2"),
    MAIL_FROM("MAIL FROM"),
    RCPT_TO("RCPT TO");

    private final String text;

    /**
     * toString returns this text, so AUTH_LOGIN prints as "AUTH LOGIN". valueOf still works only
     * on the constant names.
     */
    SmtpCommand(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    // commands a client may issue before the connection is switched to TLS
    public static boolean isUnauthenticatedAllowed (SmtpCommand smtpCommand) {
        List<SmtpCommand> list = Arrays.asList(EHLO, NOOP, STARTTLS, QUIT);
        return list.contains(smtpCommand);
    }
}
