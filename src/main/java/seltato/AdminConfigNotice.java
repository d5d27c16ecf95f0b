/*
 * Builds a pinned notification for admins with server scope that carries no stored details. Its
 * in-app body and its email body are the same localized text. The email only adds a decorated
 * title, and the details action opens a server configuration deeplink.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class AdminConfigNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public AdminConfigNotice(NotificationBuilder builder) {
        super(builder);
    }


	/**
	 * The details map passed to the base is empty, so rendering depends only on the locale and the
	 * text provider.
	 */
	public AdminConfigNotice(@NotNull Long userId, @NotNull Long recipient) {
		super(userId, recipient, new HashMap<>(), true);
	}

	@Override
	public boolean isPinned() {
		return true;
	}

	@Override
	public NotificationRestriction getMatcher() {

		// Both permissions go in one call, and the admin and server flags are set, unlike the
		// plain admin alert.
		return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
				.setPermissions(Permission.GET_ADMIN_NOTIFICATIONS,
						Permission.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION)
				.build();
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		String text = defTextProvider.getTextForLocale("95000027", locale);
		return new StringBuilder(text);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// The email body reuses renderBody, so the email text and the in-app text stay identical;
		// only the decorated title is extra.
		return Optional.of(new HelpText(
				decorateTitle(defTextProvider.getTextForLocale("95000061", locale)),
				renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?open=adminconfig",
				"95000026"));
	}

}
