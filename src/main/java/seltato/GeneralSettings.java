package seltato;

import welroren.mail.SmtpHostPort;

/**
 * The general mail settings of an organisation (table MailAdminConfig): the SMTP server the
 * server's own mails go out through, the sender address, the administrator who gets the error and
 * audit mails, and whether error mails are sent.
 */
public class GeneralSettings extends TransferObject {

    /**
     * Kept fixed so serialized settings stay readable between builds.
     */
    private static final long serialVersionUID = 20250801001L;

    /** Port used when none is configured. */
    public static final int DEFAULT_SMTP_PORT = 25;

    private String host;
    private Integer port;
    private String authUser;
    private String authPassword;
    private Boolean useAuthentication;
    private Boolean useTls;
    private Boolean startTls;
    private Boolean plainTextOnly;
    private String fromAddress;
    private String toAddress;
    private String replyToAddress;
    private Boolean errorMailEnabled;
    private String language;
    private MailAttachment[] mailAttachments;

    public GeneralSettings() {
    }

    // ================= SMTP server ==================================================================

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getMailHost() {
        return host;
    }

    /**
     * The port of the SMTP server; {@link #DEFAULT_SMTP_PORT} when none is set.
     */
    public int getPort() {
        // Only a null port falls back to 25. A set port is returned as it is.
        return port != null ? port.intValue() : DEFAULT_SMTP_PORT;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public Boolean getUseAuthentication() {
        return useAuthentication;
    }

    public void setUseAuthentication(Boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    /**
     * An unset flag counts as false.
     */
    public boolean isUseTls() {
        return Boolean.TRUE.equals(useTls);
    }

    public void setUseTls(Boolean useTls) {
        this.useTls = useTls;
    }

    public Boolean getStartTls() {
        return startTls;
    }

    public void setStartTls(Boolean startTls) {
        this.startTls = startTls;
    }

    public Boolean getPlainTextOnly() {
        return plainTextOnly;
    }

    public void setPlainTextOnly(Boolean plainTextOnly) {
        this.plainTextOnly = plainTextOnly;
    }

    /**
     * The SMTP server as the mail senders take it, or null when no host is set. The credentials are
     * given only when authentication is switched on.
     */
    public SmtpHostPort getSmtpHostPort() {
        // A blank host counts as unset, so callers must handle null here.
        if (host == null || host.trim().isEmpty()) {
            return null;
        }
        // Null counts as off. The stored user and password are then kept but not passed on.
        boolean auth = Boolean.TRUE.equals(useAuthentication);
        // The host is trimmed. useTls goes in as false when unset, while startTls and
        // plainTextOnly are passed as they are, null included.
        return new SmtpHostPort(host.trim(), getPort(), auth ? authUser : null, auth ? authPassword : null,
                null, isUseTls(), startTls, plainTextOnly);
    }

    /**
     * Same as getSmtpHostPort.
     */
    public SmtpHostPort getMailServer() {
        return getSmtpHostPort();
    }

    // ================= addresses ====================================================================

    /**
     * The sender address of the server's mails.
     */
    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    /**
     * This getter and the ones through getAuditMailSender all return the from address, so setting
     * it changes every sender at once.
     */
    public String getSender() {
        return fromAddress;
    }

    public String getSenderAddress() {
        return fromAddress;
    }

    public String getSenderEmail() {
        return fromAddress;
    }

    public String getMailFrom() {
        return fromAddress;
    }

    public String getErrorSender() {
        return fromAddress;
    }

    public String getAuditMailSender() {
        return fromAddress;
    }

    /**
     * The address of the administrator, who gets the error, alert and audit mails.
     */
    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    /**
     * This getter, getDefaultEmail, getErrorRecipient and getAuditAdminMail all return the to
     * address.
     */
    public String getAdminEmail() {
        return toAddress;
    }

    /**
     * The administrator's address, or null if none is set.
     */
    public NameAndAddress getEmailAddress() {
        // Wraps the bare address only; no name is set.
        return toAddress == null ? null : new NameAndAddress(toAddress);
    }

    /**
     * The sender address of the mails to the administrator; the configured from address.
     */
    public String getAdminFrom() {
        return fromAddress;
    }

    public String getDefaultEmail() {
        return toAddress;
    }

    public String getErrorRecipient() {
        return toAddress;
    }

    public String getAuditAdminMail() {
        return toAddress;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public void setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    // ================= what is sent =================================================================

    public boolean isErrorMailEnabled() {
        // Null counts as false, so error mails stay off until the flag is set.
        return Boolean.TRUE.equals(errorMailEnabled);
    }

    public void setErrorMailEnabled(Boolean errorMailEnabled) {
        this.errorMailEnabled = errorMailEnabled;
    }

    /**
     * The language (ISO code) of the server's own mails.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The files attached to every mail of the server; null for none.
     */
    public MailAttachment[] getMailAttachments() {
        // The stored array itself is returned, so changes by a caller reach these settings.
        return mailAttachments;
    }

    public void setMailAttachments(MailAttachment[] mailAttachments) {
        this.mailAttachments = mailAttachments;
    }
}
