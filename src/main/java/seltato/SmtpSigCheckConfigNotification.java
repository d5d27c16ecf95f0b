/*
 * Pinned, actionable admin notification with no attributes that always shows the same theme text
 * and points the reader to the signature check section of the SMTP configuration. Matching needs
 * the server and admin flags plus the admin-notification and SMTP signature check permissions, and
 * no e-mail is rendered.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Pinned admin notification, which links to the SMTP signature check configuration.
 */
public class SmtpSigCheckConfigNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpSigCheckConfigNotification(NotificationBuilder builder) {
        super(builder);
    }


    public SmtpSigCheckConfigNotification(@NotNull Long id, @NotNull Long orgId)
    {
        // Stores no attributes, so every instance renders the same text apart from locale.
        super(id, orgId, new HashMap<String, Object>(), true);
    }

    @Override
    public boolean isPinned()
    {
        return true;
    }

    @Override
    public boolean isActionable()
    {
        return true;
    };

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme)
    {

        return new StringBuilder(theme.getTextForLocale("96000107", locale));

    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        // Shares this deeplink with SmtpSigCheckNotification, which differs by taking its text
        // from a stored message key.
        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=verifyconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        return new NotificationOptionsBuilder().setForServer(true)
                                               .setForAdmin(true)
                                               .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS,
                                                               Permission.GET_SMTP_SIGCHECK_CONFIGURATION)
                                               .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        return Optional.empty();
    }
}
