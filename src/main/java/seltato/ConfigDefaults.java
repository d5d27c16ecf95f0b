package seltato;

/**
 * Default values of the SMTP signing gateway's configuration, as a new configuration starts out.
 * Where the server settings know the same value, it is taken from there.
 */
public final class ConfigDefaults {

    /** No port configured: the gateway does not listen. */
    public static final Integer SMTP_PORT_UNSET = ServerOptions.SMTP_PORT_UNSET;
    /**
     * These defaults come from ServerOptions, so the gateway and the server settings start from
     * the same value; change them there.
     */
    public static final Integer SMTP_LISTEN_BACKLOG_DEFAULT = ServerOptions.SMTP_LISTEN_BACKLOG_DEFAULT;
    public static final Integer SMTP_SENDTO_PORT_DEFAULT = ServerOptions.SMTP_SENDTO_PORT_DEFAULT;
    public static final Integer SMTP_MAX_RETRY_DEFAULT = ServerOptions.SMTP_MAX_RETRY_DEFAULT;
    /** Minutes. */
    public static final Integer SMTP_RETRY_MAX_WAIT_DEFAULT = ServerOptions.SMTP_RETRY_MAX_WAIT_DEFAULT;

    /** A new configuration is switched off until an administrator enables it. */
    public static final Boolean ENABLED_DEFAULT = Boolean.FALSE;
    /** Forwarding to the next mail server with STARTTLS. */
    public static final Boolean USE_START_TLS_DEFAULT = ServerOptions.SMTP_SENDTO_TLS_DEFAULT;
    /** Forwarding to the next mail server over TLS from the start. */
    public static final Boolean USE_SSL_DEFAULT = Boolean.FALSE;
    /** The next mail server's certificate is checked. */
    public static final Boolean TRUST_ALL_DEFAULT = Boolean.FALSE;
    /** Keeping a copy of the original mails. */
    public static final Boolean SIGN_MAILS_DEFAULT = Boolean.FALSE;
    /** Keeping a copy of the signed mails. */
    public static final Boolean SIGN_ATTACHMENTS_DEFAULT = ServerOptions.SMTP_ARCHIVE_SIGNED_DEFAULT;
    /** Keeping the copies in one sub directory a day. */
    public static final Boolean ENCRYPT_MAILS_DEFAULT = ServerOptions.SMTP_KEEP_FILE_DAILY_SUBDIR_DEFAULT;
    /** Failed attempts after which the sender is warned; 0: never. */
    public static final Integer INTERVAL_DEFAULT = ServerOptions.SMTP_RETRY_WARN_MAIL_THRESHOLD_DEFAULT;
    /** Failed attempts after which the administrator is warned; 0: never. */
    public static final Integer PRIORITY_DEFAULT = ServerOptions.SMTP_RETRY_ADMIN_WARN_MAIL_THRESHOLD_DEFAULT;
    /** Logging the details of each mail part. */
    public static final Boolean AUDIT_ENABLED_DEFAULT = ServerOptions.SMTP_LOG_PART_DETAILS_DEFAULT;
    /** Verbose logging of the SMTP dialogue. */
    public static final Boolean DEBUG_DEFAULT = Boolean.FALSE;

    /**
     * Holds constants only.
     */
    private ConfigDefaults() {
    }
}
