/*
 * Builds a pinned, actionable warning that only a certain amount of a licence limit remains. It
 * stores the remaining amount and the type's name. Rendering maps the name back to a
 * LicenseLimitType, inserts its localized text for %t and the stored amount for %s, and the email
 * title names the type too. It differs from QuotaRemainingNotice in its text keys and in being
 * actionable.
 */
package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class QuotaRemainingWarning extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public QuotaRemainingWarning(NotificationBuilder builder) {
        super(builder);
    }


	public QuotaRemainingWarning(@NotNull Long userId, @NotNull Long recipient, LicenseLimitType limitType,
			Long quotaRemaining) {
		super(userId, recipient, buildDetails(limitType, quotaRemaining), true);
	}

	private static Map<String, Object> buildDetails(LicenseLimitType limitType, Long quotaRemaining) {
		final Map<String, Object> details = new HashMap<>();
		// The amount is kept as a Long object and read back with getLongParameter.
		details.put(remainingQuotaWarningKey, quotaRemaining);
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
		// When the type name is absent or resolves to nothing, the method logs a warning and
		// returns an empty body, because the template cannot be filled without the type.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return new StringBuilder();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		// Example: 3 remaining turns %s into 3. A missing amount becomes an empty string, while %t
		// is still filled from the type.
		final String body = defTextProvider.getTextForLocale("95000108", locale)
				.replaceAll("%t", type)
				.replaceAll("%s", getLongParameter(remainingQuotaWarningKey).map(Object::toString).orElse(""));
		return new StringBuilder(body);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// The type is checked before renderBody so that a missing type suppresses the email
		// completely.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return Optional.empty();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		final String title = defTextProvider.getTextForLocale("95000057", locale).replaceAll("%t", type);
		return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		// Only the remaining-quota key is listed; LIMIT_TYPE is not.
		return Collections.singletonList(remainingQuotaWarningKey);
	}

	/**
	 * Shares its text with QuotaRemainingNotice's key but is a separate private field, so changing
	 * one does not change the other.
	 */
	private static String remainingQuotaWarningKey = "REMAINING_QUOTA";

}
