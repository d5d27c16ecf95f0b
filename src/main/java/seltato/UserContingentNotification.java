/*
 * Informs a user about their contingent usage with fixed theme texts: a body, and for e-mail a
 * subject plus the same body. It carries no attributes, matches with neither the admin nor the
 * server flag set, and links to the user contingent page.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notification, which is used to inform users about their usage of their contingent.
 */
public class UserContingentNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public UserContingentNotification(NotificationBuilder builder) {
        super(builder);
    }


    public UserContingentNotification(@NotNull Long id, @NotNull Long orgId)
    {
        // An empty attribute map is enough because neither render method reads parameters.
        super(id, orgId, new HashMap<String, Object>(), true);
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme)
    {
        String text = theme.getTextForLocale("95000121", locale);
        return new StringBuilder(text);
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        // The subject uses a different message key from the body and is not passed through
        // decorateTitle.
        return Optional.of(new HelpText(theme.getTextForLocale("95000123", locale),
                                                   this.renderBody(locale, theme).toString()));
    }

    @Override
    public NotificationRestriction getMatcher()
    {
        return new NotificationOptionsBuilder().setForAdmin(false).setForServer(false).build();
    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        return Optional.of(new OpenDeeplinkAction("/rest/v2/UserContingent", "95000122"));
    }

}
