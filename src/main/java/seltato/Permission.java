package seltato;

/**
 * List of endpoints users can have access to
 */
public enum Permission {
    //app-specific
    GET_ADMIN_NOTIFICATIONS("welroren.notifications.getAdminNotifications"),

    //app settings
    LICENSE_DETAILS("welroren.secsignid.rest.v1.Licence.getLicenceInfo"),
    GET_ID_SERVER_CERTIFICATE_CONFIGURATION("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration"),
    GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration"),
    GET_SMTP_WORKFLOW_INBOX_CONFIGURATION("welroren.secsignid.rest.v1.SmtpInboxConfiguration.getSmtpInboxConfiguration"),
    GET_SMTP_SIGN_CONFIGURATION("welroren.secsignid.rest.v1.SmtpSignConfiguration.getSmtpSignConfiguration"),
    GET_SMTP_SIGCHECK_CONFIGURATION("welroren.secsignid.rest.v1.SmtpSigcheckConfiguration.getSmtpSigcheckConfiguration");

    /**
     * Fully qualified name of the endpoint method this permission grants access to;
     * package-private, so only code inside seltato can read it.
     */
    final String endpoint;

    Permission(String endpoint) {
        this.endpoint = endpoint;
    }
}
