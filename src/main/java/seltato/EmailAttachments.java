package seltato;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The attachments of one e-mail. A read-only collection tells the recipient's mail settings that
 * the attached files may not be changed; when the files exceeded the configured size limit they
 * are not attached and the collection is marked as such (the mail then only names them).
 */
public class EmailAttachments implements Serializable {

    /**
     * Every constructor and addAll go through add, so null entries never reach the list. Both
     * flags start as false.
     */
    private static final long serialVersionUID = -5128430571926517290L;

    private final List<MailAttachment> attachments = new ArrayList<>();
    private boolean readOnly;
    private boolean sizeLimitExceeded;

    public EmailAttachments() {
    }

    public EmailAttachments(MailAttachment attachment) {
        add(attachment);
    }

    public EmailAttachments(Collection<MailAttachment> attachments) {
        addAll(attachments);
    }

    public static EmailAttachments fromList(List<MailAttachment> attachments) {
        return new EmailAttachments(attachments);
    }

    /**
     * Null entries are skipped.
     */
    public void add(MailAttachment attachment) {
        if (attachment != null) {
            attachments.add(attachment);
        }
    }

    public void addAll(Collection<MailAttachment> list) {
        if (list == null) return;
        for (MailAttachment a : list) {
            add(a);
        }
    }

    /**
     * This is a read-only view that shows later additions. Callers cannot change the collection
     * through it.
     */
    public List<MailAttachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSizeLimitExceeded() {
        return sizeLimitExceeded;
    }

    public void setSizeLimitExceeded(boolean sizeLimitExceeded) {
        this.sizeLimitExceeded = sizeLimitExceeded;
    }

    public int size() {
        return attachments.size();
    }

    public boolean isEmpty() {
        return attachments.isEmpty();
    }

    /**
     * The number of attachments; 0 for null.
     */
    public static int count(EmailAttachments attachments) {
        return attachments == null ? 0 : attachments.size();
    }

    public static boolean readOnlyOf(EmailAttachments attachments) {
        // Null counts as not read-only. hiddenOf treats null the same way, as not over the limit.
        return attachments != null && attachments.isReadOnly();
    }

    /**
     * True when the files were left out of the mail because they exceeded the size limit.
     */
    public static boolean hiddenOf(EmailAttachments attachments) {
        return attachments != null && attachments.isSizeLimitExceeded();
    }

    /**
     * A new collection with the attachments of the given collection (may be null) followed by the
     * given further ones (may be null); the flags are taken from the given collection.
     */
    public static EmailAttachments merge(EmailAttachments attachments, List<MailAttachment> more) {
        EmailAttachments merged = new EmailAttachments();
        if (attachments != null) {
            // Reads the field rather than the view. Null entries were already dropped when the
            // source was filled.
            merged.addAll(attachments.attachments);
            // The flags come only from the given collection. With null it stays neither read-only
            // nor over the limit.
            merged.readOnly = attachments.readOnly;
            merged.sizeLimitExceeded = attachments.sizeLimitExceeded;
        }
        // The further ones come after the copied ones. Null entries among them are skipped, and a
        // null list adds nothing.
        merged.addAll(more);
        return merged;
    }

    /**
     * The attachments as a list; empty for null.
     */
    public static List<MailAttachment> toList(EmailAttachments attachments) {
        // Gives a new modifiable list on each call. Changes to it do not reach the collection.
        return attachments == null ? new ArrayList<>() : new ArrayList<>(attachments.attachments);
    }
}
