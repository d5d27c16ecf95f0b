/*
 * Registry of notification kinds: each constant ties a lowercase key to its Notification2 subclass
 * and to two flags, dismissible and urgent. A static block indexes the constants by key and by
 * handler class name. fromKey and fromHandlerClass use these indexes to resolve stored keys and
 * notification classes back to their type, and throw IllegalArgumentException for anything
 * unknown.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Types of notifications, each with its key and handler class.
 */
public enum NotificationType {
    /**
     * Arguments are key, handler class, dismissible and urgent, matching the constructor. The two
     * booleans sit side by side, so keep this order when adding a constant.
     */
    INTRO_NOTIFICATIONS("intro_notifications", AdminNotificationsAlert.class, false, false),

    NEW_RELEASE("new_release", ChangelogNotice.class, false, false),

    CERTIFICATE_EXPIRING("certificate_expiring", CertificateExpiringNotification.class, true, false),
    /**
     * Every constant whose urgent flag is true also has dismissible set to true.
     */
    CERTIFICATE_EXPIRED("certificate_expired", CertificateExpiredNotification.class, true, true),
    CERTIFICATE_VALIDATION_ERROR("certificate_validation_error", CertificateValidationErrorNotification.class, true, true),
    CERTIFICATE_PUSH_NOTIFICATION_EXPIRING("certificate_push_expiring", CertificatePushExpiringNotification.class, true, false),
    CERTIFICATE_PUSH_NOTIFICATION_EXPIRED("certificate_push_expired", CertificatePushExpiredNotification.class, true, true),
    CERTIFICATE_PUSH_NOTIFICATION_VALIDATION_ERROR("certificate_push_validation_error", CertificatePushValidationErrorNotification.class, true ,true),
    MAIL_SERVER_SETTING_MISSING("mail_server_smptp_setting_missing", AdminConfigNotice.class, true, true),
    PROPERTY_DEPRECATED_PUSH_NOTIFICATION("property_deprecated_push_notification", PushNotificationSettingsNotification.class, true, false),
    LICENSE_LIMIT_EXCEEDED("license_limit_exceeded", LimitExceededNotice.class, true, true),
    LICENSE_LIMIT_REACHED("license_limit_reached", LimitReachedNotice.class, true, true),
    LICENSE_LIMIT_WARNING("license_limit_warning", QuotaRemainingWarning.class, true, false),
    LICENSE_LIMIT_INFO("license_limit_info", QuotaRemainingNotice.class, true, false),
    LICENSE_VALIDITY_EXPIRING("license_validity_expiring", ExpiryDateWarning.class, true, false),
    LICENSE_VALIDITY_EXPIRED("license_validity_expired", ExpiryDateNotice.class, true, false),
    FAILED_PAYMENT("failed_payment", StripeTransactionPage.class, true, false),
    SIGNATURE_CONTINGENT_ACCEPTED_INVITATION("signature_contingent_accepted_invitation",  UserContingentNotification.class, true, false),

    PORTAL_SHARED_ACCESS_INVITATION("portal_shared_access_invitation", SharedAccessInvitation.class, true, false),
    PORTAL_SHARED_ACCESS_ACCEPTED("portal_shared_access_accepted",  ResourceInviteNotice.class, true, false),
    PORTAL_SHARED_ACCESS_REJECTED("portal_shared_access_rejected",  InvitationRejectedNotification.class, true, false),

    /**
     * The bulk signing types are neither dismissible nor urgent, so NotificationSettingsMapper
     * does not offer them as choices.
     */
    BULK_SIGN_PROCESS_STARTED("bulk_sign_process_started",  BulkSignStartedNotification.class, false, false),
    BULK_SIGN_PROCESS_STARTUP_ERROR("bulk_sign_process_startup_error",  BulkSignStartupErrorNotification.class, false, false),

    SMTP_INBOX_CONFIG_WARNING("smtp_inbox_config_warning", SmtpInboxConfigStep.class, false, false),
    SMTP_INBOX_CONFIG_PORT_NOT_SET_WARNING("smtp_inbox_config_port_not_set_warning", SmtpInboxConfigNotification.class, false, false),

    SMTP_SIGN_CONFIG_WARNING("smtp_sign_config_warning", SmtpSignConfigMessageStep.class, false, false),
    SMTP_SIGN_CONFIG_PORT_NOT_SET_WARNING("smtp_sign_config_port_not_set_warning", SmtpSignConfigStep.class, false, false),

    SMTP_CHECK_CONFIG_WARNING("smtp_check_config_warning", SmtpSigCheckNotification.class, false, false),
    SMTP_CHECK_CONFIG_PORT_NOT_SET_WARNING("smtp_check_config_port_not_set_warning", SmtpSigCheckConfigNotification.class, false, false),

    MAIL_ADMIN_CONFIG_WARNING("mail_admin_config_warning", SmtpConfigNotification.class, false, false),

    CONTACT_REQUEST_RECEIVED("contact_request_received", PendingContactRequestPage.class, true, false);
    /**
     * Used both as the stored form and for lookup. Every key here is lowercase, which fromKey
     * relies on because it lowercases its input.
     */
    private final String key;

    private final boolean dismissible;

    private final boolean urgent;

    /**
     * The bounded type keeps every handler a Notification2 subclass.
     */
    private final Class<? extends Notification2> handlerClass;

    /**
     * Filled once in the static block below. Enum static fields are initialized after the
     * constants, so values() is already complete when that block runs.
     */
    private static final Map<String, NotificationType> byKey = new HashMap<>();
    private static final Map<String, NotificationType> byHandlerClass = new HashMap<>();

    static {
        for (NotificationType type : NotificationType.values()) {
            byKey.put(type.getKey(), type);
            // Keyed by the class's type name rather than the Class object. A repeated key or class
            // would overwrite the earlier entry in its map, so both must stay unique.
            byHandlerClass.put(type.getHandlerClass().getTypeName(), type);
        }
    }

    NotificationType(String key, Class<? extends Notification2> handlerClass, boolean dismissible, boolean urgent) {
        this.key = key;
        this.handlerClass = handlerClass;
        this.dismissible = dismissible;
        this.urgent = urgent;
    }

    public String getKey() {
        return key;
    }

    /**
     * Raw Class return type, so callers receive the handler class without its Notification2 bound.
     */
    public Class getHandlerClass() {
        return handlerClass;
    }

    /**
     * Decides which types NotificationSettingsMapper offers to users.
     */
    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isUrgent() {
        return urgent;
    }

    /**
     * @param key Type key, matched case-insensitively
     * @return The matching type
     */
    public static NotificationType fromKey(String key) {
        // For example, CERTIFICATE_EXPIRED and Certificate_Expired both find the
        // certificate_expired type. A null key throws NullPointerException from toLowerCase.
        return Optional.ofNullable(byKey.get(key.toLowerCase()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown key: " + key));
    }

    /**
     * @param clazz The handler class for the notification
     * @return The notification type based on the used class
     */
    public static NotificationType fromHandlerClass(Class<? extends Notification2> clazz) {
        // Looks up by the class's type name, so it matches the class given in the constant. A null
        // class throws NullPointerException.
        return Optional.ofNullable(byHandlerClass.get(clazz.getTypeName()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown handler class: " + clazz));
    }
}
