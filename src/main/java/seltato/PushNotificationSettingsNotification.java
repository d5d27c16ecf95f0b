/*
 * Pinned admin notification that carries a single PROPERTY attribute. renderBody splices that
 * property into a localized template, and getDetails links to the push notification settings
 * endpoint. Matching needs the admin and server flags plus the admin-notifications permission.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Pinned admin notification about a property, which links to the push notification settings.
 */
public class PushNotificationSettingsNotification extends Notification2
{

    /** Rebuilds a stored notification of this type from its stored values. */
    public PushNotificationSettingsNotification(NotificationBuilder builder) {
        super(builder);
    }


    public PushNotificationSettingsNotification(@NotNull Long id, @NotNull Long orgId, @NotNull String property)
    {
        super(id, orgId, buildAttributes(property), true);
    }

    /**
     * PROPERTY is the only value renderBody reads back.
     */
    private static Map<String, Object> buildAttributes(String property)
    {
        Map<String, Object> props = new HashMap<>();
        props.put("PROPERTY", property);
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
    public NotificationRestriction getMatcher()
    {
        return new NotificationOptionsBuilder().setForAdmin(true)
                                               .setForServer(true)
                                               .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS)
                                               .build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme theme)
    {
        String text = theme.getTextForLocale("95000029", locale);
        Optional<String> stringParameter = this.getStringParameter("PROPERTY");
        String propertyText = stringParameter.orElse("");
        // replaceAll substitutes every %s occurrence, so a template that contains %s twice shows
        // the property twice. Without a stored property the placeholders become empty.
        text = text.replaceAll("%s", propertyText);
        return new StringBuilder(text);
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme theme)
    {
        // Unlike the body, the mail subject is passed through decorateTitle.
        return Optional.of(new HelpText(this.decorateTitle(theme.getTextForLocale("95000047", locale)),
                                                   this.renderBody(locale, theme).toString()));
    }

    @Override
    public Optional<EmailAction> getDetails()
    {
        // Both the deeplink target and its label key are fixed; no attribute value goes into the
        // link.
        return Optional.of(new OpenDeeplinkAction("/rest/v2/PushNotificationSettings", "95000028"));
    }

}
