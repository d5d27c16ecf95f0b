/*
 * Defines a pinned, actionable admin notification without parameters. Its body is a fixed theme
 * text for the locale, getDetails links to the sign view of the SMTP configuration, and getMatcher
 * requires server scope, the admin flag and two permissions. No mail content is produced.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/** Admin notifications **/
public class SmtpSignConfigStep extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpSignConfigStep(NotificationBuilder builder) {
        super(builder);
    }


    public SmtpSignConfigStep(@NotNull Long adminId, @NotNull Long orgId) {

        // An empty parameter map, since the body text is fixed.
        super(adminId, orgId, new HashMap<>(), true);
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
        // The fixed text key is resolved through the theme for the given locale.
        return new StringBuilder(theme.getTextForLocale("96000106", locale));
    }

    @Override
    public Optional<EmailAction> getDetails() {

        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=signconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher() {

        return new NotificationOptionsBuilder()
                .setForServer(true)
                .setForAdmin(true)
                .setPermissions(
                        Permission.GET_ADMIN_NOTIFICATIONS,
                        Permission.GET_SMTP_SIGN_CONFIGURATION)
                .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme) {
        return Optional.empty();
    }
}
