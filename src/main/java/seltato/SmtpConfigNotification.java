/*
 * Pinned, actionable notification whose body text the caller chooses. The constructor stores a
 * message key, and renderBody looks that key up in the theme for the reader's locale. getDetails
 * links to the SMTP configuration with the admin configuration section opened, and no e-mail
 * content is produced.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Pinned admin notification, which links to the mail configuration of the ID server.
 */
public class SmtpConfigNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public SmtpConfigNotification(NotificationBuilder builder) {
        super(builder);
    }


    /**
     * messageKey names a theme text, not the text itself. It is resolved only at render time, so
     * the locale is the reader's rather than the creator's.
     */
    public SmtpConfigNotification(@NotNull Long id,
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
        // Without a stored key the body is empty instead of failing.
        final String text = getStringParameter("MESSAGE_KEY").map(messageKey -> theme.getTextForLocale(messageKey, locale))
                                                             .orElse("");
        return new StringBuilder(text);
    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        return Optional.of(new OpenDeeplinkAction("/rest/v1/SmtpConfiguration?open=adminconfig", "95000026"));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        // Matches server notifications for users who hold both permissions; setForAdmin is not
        // called here.
        return new NotificationOptionsBuilder().setForServer(true)
                                               .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS,
                                                               Permission.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION)
                                               .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        // An empty result means this notification yields no mail subject or body.
        return Optional.empty();
    }
}
