/*
 * Pinned, actionable admin notification with no attributes. Its body is one fixed theme text, and
 * its action opens the SMTP configuration at the inbox section. It matches with the server and
 * admin flags, requires the admin-notification and SMTP workflow inbox permissions, and renders no
 * e-mail content.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Pinned admin notification, which links to the SMTP workflow inbox configuration.
 */
public class SmtpInboxConfigNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpInboxConfigNotification(NotificationBuilder builder) {
        super(builder);
    }


    public SmtpInboxConfigNotification(@NotNull Long id, @NotNull Long orgId)
    {
        // An empty attribute map is enough because renderBody reads no parameters.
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

        return new StringBuilder(theme.getTextForLocale("96000108", locale));

    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        // Uses the same base URL and label key as the other SMTP notifications; only the open
        // query value differs.
        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=inboxconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        return new NotificationOptionsBuilder().setForServer(true)
                                               .setForAdmin(true)
                                               .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS,
                                                               Permission.GET_SMTP_WORKFLOW_INBOX_CONFIGURATION)
                                               .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        return Optional.empty();
    }
}
