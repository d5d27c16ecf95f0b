/*
 * Builds a pinned, non-actionable licence notice reporting how much of a limit remains. It stores
 * the remaining amount and the limit type's name. Rendering resolves the type back to its
 * localized text for %t and inserts the stored amount for %s. The email title also names the type,
 * and its content is the same body.
 */
package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class QuotaRemainingNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public QuotaRemainingNotice(NotificationBuilder builder) {
        super(builder);
    }


	public QuotaRemainingNotice(@NotNull Long userId, @NotNull Long recipient, LicenseLimitType limitType,
			Long quotaRemaining) {
		super(userId, recipient, buildDetails(limitType, quotaRemaining), true);
	}

	private static Map<String, Object> buildDetails(LicenseLimitType limitType, Long quotaRemaining) {
		final Map<String, Object> details = new HashMap<>();
		// Stored as a Long object so that getLongParameter can read it back when rendering.
		details.put(remainingQuotaKey, quotaRemaining);
		details.put("LIMIT_TYPE", limitType.name());
		return details;
	}

	@Override
	public boolean isPinned() {
		return true;
	}

	@Override
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true).setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.LICENSE_DETAILS).build();
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		// An absent or unresolvable LIMIT_TYPE logs a warning and yields an empty body.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return new StringBuilder();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		// Example: a remaining quota of 25 turns %s into 25, and an absent value turns it into an
		// empty string; %t has already been replaced by the type's text.
		final String body = defTextProvider.getTextForLocale("95000124", locale)
				.replaceAll("%t", type)
				.replaceAll("%s", getLongParameter(remainingQuotaKey).map(Object::toString).orElse(""));
		return new StringBuilder(body);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// The same type check as renderBody is repeated here so that no email is built when the
		// type is missing.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return Optional.empty();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		final String title = defTextProvider.getTextForLocale("95000125", locale).replaceAll("%t", type);
		return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		// Only the remaining-quota key is listed; LIMIT_TYPE is left out.
		return Collections.singletonList(remainingQuotaKey);
	}

	/**
	 * Holds the same key text as the field in QuotaRemainingWarning; each class keeps its own
	 * private copy.
	 */
	private static String remainingQuotaKey = "REMAINING_QUOTA";

}
