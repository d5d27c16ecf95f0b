/*
 * Builds an unpinned notification whose body is one localized text and which has no email form.
 * Its details action deeplinks into the notification settings of the server configuration.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class AdminNotificationsAlert extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public AdminNotificationsAlert(NotificationBuilder builder) {
        super(builder);
    }


	public AdminNotificationsAlert(@NotNull Long userId, @NotNull Long recipient) {
		// No details are stored, and the last argument is false, where the pinned admin notices
		// pass true.
		super(userId, recipient, new HashMap<>(), false);
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		String text = defTextProvider.getTextForLocale("95000047", locale);
		return new StringBuilder(text);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// An empty result means this type never produces email content.
		return Optional.empty();
	}

	@Override
	public NotificationRestriction getMatcher() {
		// Both flags are false, so only the single admin-notification permission is set on the
		// restriction.
		return new NotificationOptionsBuilder()
				.setForAdmin(false)
				.setForServer(false)
				.setPermissions(Permission.GET_ADMIN_NOTIFICATIONS)
				.build();
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?open=notification-config",
				"95000048"));
	}

}
