/*
 * Builds a pinned, actionable licence notice for a limit that has been reached. Only the limit
 * type's name is stored. Rendering maps that name back to a LicenseLimitType and inserts its
 * localized text for %t into both the body and the email title. No getIgnoredParameterKeys
 * override is given, unlike the sibling licence notices.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class LimitReachedNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public LimitReachedNotice(NotificationBuilder builder) {
        super(builder);
    }


	public LimitReachedNotice(@NotNull Long userId, @NotNull Long recipient, LicenseLimitType limitType) {
		super(userId, recipient, buildDetails(limitType), true);
	}

	private static Map<String, Object> buildDetails(LicenseLimitType limitType) {
		final Map<String, Object> details = new HashMap<>();
		// Only the enum-style name is stored, and renderBody converts it back with
		// LicenseLimitType::valueOf.
		details.put("LIMIT_TYPE", limitType.name());
		return details;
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
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true).setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.LICENSE_DETAILS).build();
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		// If the type cannot be recovered, the method logs a warning and returns an empty builder,
		// so callers receive blank text rather than an exception from this branch.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return new StringBuilder();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		// There is no amount placeholder here; only %t is filled, from the type's own message
		// code.
		final String body = defTextProvider.getTextForLocale("95000109", locale)
				.replaceAll("%t", type);
		return new StringBuilder(body);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// The type is resolved separately from renderBody so the title can name it, and an email
		// is skipped when the type is missing.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return Optional.empty();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		final String title = defTextProvider.getTextForLocale("95000056",
				locale).replaceAll("%t", type);
		return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence",
				"95000058"));
	}

}
