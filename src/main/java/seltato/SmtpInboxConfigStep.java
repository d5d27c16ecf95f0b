/*
 * Defines a pinned, actionable admin notification carrying one message key. The constructor stores
 * the key under MESSAGE_KEY, and renderBody looks it up in the theme's texts for the given locale.
 * getDetails links to the inbox view of the SMTP configuration, and getMatcher restricts the
 * notification to server scope and two permissions. No mail content is produced.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SmtpInboxConfigStep extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpInboxConfigStep(NotificationBuilder builder) {
        // Used when a stored notification is loaded rather than newly created.
        super(builder);
    }


    public SmtpInboxConfigStep(@NotNull Long adminId, @NotNull Long orgId, String message) {
        super(adminId, orgId, messageParams(message), true);
    }

    /**
     * Single-entry parameter map; the key must match the one renderBody reads.
     */
    private static Map<String, Object> messageParams(String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("MESSAGE_KEY", message);
        return params;
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme) {

        // A missing parameter gives an empty body instead of failing.
        String message = getStringParameter("MESSAGE_KEY")
                .map(t -> theme.getTextForLocale(t, locale))
                .orElse("");

        return new StringBuilder(message);
    }

    @Override
    public Optional<EmailAction> getDetails() {

        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=inboxconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher() {

        // Combines the server flag with the admin-notification and inbox-configuration
        // permissions.
        return new NotificationOptionsBuilder()
                .setForServer(true)
                .setPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.GET_SMTP_WORKFLOW_INBOX_CONFIGURATION)
                .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme) {
        return Optional.empty();
    }
}
