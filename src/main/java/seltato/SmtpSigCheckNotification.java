/*
 * Pinned, actionable notification whose text is given per instance as a message key stored under
 * MESSAGE_KEY and localized when renderBody runs. Its action is the deeplink to the signature
 * check section of the SMTP configuration, and no e-mail content is produced. Matching asks for
 * the server flag and two permissions and leaves the admin flag unset.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Pinned admin notification with a given message, which links to the SMTP signature check configuration.
 */
public class SmtpSigCheckNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpSigCheckNotification(NotificationBuilder builder) {
        super(builder);
    }


    /**
     * Pass a theme message key, not display text; the lookup happens at render time in each
     * reader's locale.
     */
    public SmtpSigCheckNotification(@NotNull Long id,
                                    @NotNull Long orgId,
                                    String messageKey)
    {
        super(id, orgId, buildAttributes(messageKey), true);
    }

    private static Map<String, Object> buildAttributes(String property)
    {
        Map<String, Object> props = new HashMap<>();
        props.put("MESSAGE_KEY", property);
        return props;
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
        // An absent key yields an empty body rather than an exception.
        final String text = getStringParameter("MESSAGE_KEY").map(messageKey -> theme.getTextForLocale(messageKey, locale))
                                                             .orElse("");
        return new StringBuilder(text);

    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=verifyconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        // Unlike SmtpSigCheckConfigNotification, this matcher does not call setForAdmin.
        return new NotificationOptionsBuilder().setForServer(true)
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
