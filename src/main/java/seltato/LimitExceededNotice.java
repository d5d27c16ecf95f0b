/*
 * Builds a pinned, actionable licence notice for a limit that was exceeded. It stores the limit
 * type's name and the amount it was exceeded by. When rendering, the type name is turned back into
 * a LicenseLimitType, and that type's localized text plus the stored amount fill the %t and %s
 * placeholders. The email pairs a title that also names the type with the same body.
 */
package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class LimitExceededNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public LimitExceededNotice(NotificationBuilder builder) {
        super(builder);
    }


	public LimitExceededNotice(@NotNull Long userId, @NotNull Long recipient, LicenseLimitType limitType,
			Long quotaExceededBy) {
		super(userId, recipient, buildDetails(limitType, quotaExceededBy),true);
	}

	private static Map<String, Object> buildDetails(LicenseLimitType limitType, Long quotaExceededBy) {
		final Map<String, Object> details = new HashMap<>();
		// The amount is stored as a Long object, and renderBody reads it back with
		// getLongParameter rather than as a string.
		details.put(exceededByKey, quotaExceededBy);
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
		// If LIMIT_TYPE is absent or maps to nothing, the method logs a warning and returns an
		// empty body instead of a template with unfilled placeholders.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return new StringBuilder();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		// %t is replaced first, then %s. Example: an amount of 12 turns %s into 12, and a missing
		// amount turns it into an empty string.
		final String body = defTextProvider.getTextForLocale("95000110", locale)
				.replaceAll("%t", type)
				.replaceAll("%s", getLongParameter(exceededByKey).map(Object::toString).orElse(""));
		return new StringBuilder(body);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// The type is checked here before renderBody is called, so a missing type produces no
		// email at all rather than an email with an empty body.
		final Optional<LicenseLimitType> limitType = getStringParameter("LIMIT_TYPE").map(LicenseLimitType::valueOf);
		if (!limitType.isPresent()) {
			Logger.logWarning("Limit Type could not be parsed.");
			return Optional.empty();
		}
		final String type = defTextProvider.getTextForLocale(limitType.get().getCode(), locale);
		final String title = defTextProvider.getTextForLocale("95000055",
				locale).replaceAll("%t", type);
		return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence",
				"95000058"));
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		// Lists only the exceeded-by key; LIMIT_TYPE is not included.
		return Collections.singletonList(exceededByKey);
	}

	/**
	 * The same key is used for writing in buildDetails and reading in renderBody.
	 */
	public static String exceededByKey = "EXCEEDED_BY";

}
