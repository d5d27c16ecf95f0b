package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An e-mail (or SMS text) built from an e-mail pattern: the pattern type, subject, body, the
 * sender addresses of the e-mail group and the inline or attached files.
 */
public class EmailMessage extends TransferObject {

    private static final long serialVersionUID = 20250801001L;

    /** The e-mail pattern type the message was built from. */
    private Integer code;

    private String subject;

    private String body;

    /** The sender e-mail address; null for the configured default sender. */
    private String sender;

    /** The sender name or number for SMS texts. */
    private String smsSender;

    /** Whether the pattern is an SMS text rather than an e-mail. */
    private boolean sms;

    /** Allocated with the first attachment. */
    private List<MailAttachment> attachments;

    /** Identifies the built message, e.g. in the e-mail history of the mails sent from it. */
    private final String token = ObjectIds.newId();

    /**
     * A message without attachment, so getAttachments returns an empty list.
     */
    public static EmailMessage create(final Integer code, final String subject, final String body) {
        // Passes a null attachment, which addAttachment drops, so no list is allocated.
        return create(code, subject, body, null);
    }

    /**
     * A message with one attachment (for example the inline logo); a null attachment is left out.
     */
    public static EmailMessage create(final Integer code, final String subject, final String body,
            final MailAttachment attachment) {
        final EmailMessage message = new EmailMessage();
        message.setCode(code);
        message.setSubject(subject);
        message.setBody(body);
        // A null attachment is skipped here rather than stored.
        message.addAttachment(attachment);
        return message;
    }

    public String getToken() {
        // The token is fixed when the message is created and travels with it through
        // serialization. Every history row written for this message can therefore carry the same
        // token.
        return token;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(final Integer code) {
        this.code = code;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public void setSmsSender(final String smsSender) {
        this.smsSender = smsSender;
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(final boolean sms) {
        this.sms = sms;
    }

    public void addAttachment(final MailAttachment attachment) {
        if (attachment == null) {
            return;
        }
        // The list is made only for the first non-null attachment, so getAttachments has to handle
        // null.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        // Attachments keep the order in which they were added. The view from getAttachments shows
        // later additions.
        attachments.add(attachment);
    }

    /**
     * The attachments in the order added; an unmodifiable empty list when there are none.
     */
    public List<MailAttachment> getAttachments() {
        return attachments == null ? Collections.emptyList() : Collections.unmodifiableList(attachments);
    }

    @Override
    public String toString() {
        // Only the type and subject appear here. The body and attachments do not.
        return "EmailMessage[type=" + code + ", subject=" + subject + "]";
    }
}
