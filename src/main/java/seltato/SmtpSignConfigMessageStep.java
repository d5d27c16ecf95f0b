/*
 * Defines a pinned, actionable admin notification carrying one message key. The constructor stores
 * the key under MESSAGE_KEY, and renderBody resolves it through the theme for the given locale.
 * getDetails links to the sign view of the SMTP configuration, and getMatcher requires server
 * scope, the admin flag and two permissions. No mail content is produced.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/** Admin notifications **/
public class SmtpSignConfigMessageStep extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpSignConfigMessageStep(NotificationBuilder builder) {
        super(builder);
    }


    public SmtpSignConfigMessageStep(@NotNull Long adminId, @NotNull Long orgId, String message) {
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

        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=signconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher() {

        // Besides the server flag and two permissions, this matcher also sets the admin flag.
        return new NotificationOptionsBuilder()
                .setForServer(true)
                .setPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.GET_SMTP_SIGN_CONFIGURATION)
                .setForAdmin(true)
                .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme) {
        return Optional.empty();
    }
}
