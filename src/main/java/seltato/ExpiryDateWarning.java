/*
 * Builds a pinned licence-expiry notification in the same way as ExpiryDateNotice. The instant is
 * stored as ISO text, parsed back, and formatted as a long localized date into the body template.
 * It differs only in its two text keys and in not overriding isActionable. The email pairs a
 * decorated title with the rendered body, and the details action deeplinks to the licence section.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class ExpiryDateWarning extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public ExpiryDateWarning(NotificationBuilder builder) {
        super(builder);
    }


	public ExpiryDateWarning(Long userId, Long recipient, Instant expiry) {
		super(userId, recipient, buildDetails(expiry), true);
	}

	private static Map<String, Object> buildDetails(Instant expiry) {
		final Map<String, Object> details = new HashMap<>();
		// Stored as UTC ISO_INSTANT text so that Instant.parse can restore the exact instant.
		details.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
		return details;
	}

	@Override
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true).setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.LICENSE_DETAILS).build();
	}

	@Override
	public boolean isPinned() {
		return true;
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
		// The date is formatted in the server's default zone with a long pattern: weekday, day,
		// month name, year. A space is prefixed only when a date exists, so an absent EXPIRY_DATE
		// yields an empty replacement for %s1.
		final String expiry = getExpiryDate()
				.map(i -> i.atZone(ZoneId.systemDefault()))
				.map(format::format)
				.map(s -> " " + s)
				.orElse("");
		String text = defTextProvider.getTextForLocale("95000115", locale)
							.replaceAll("%s1", expiry);
		return new StringBuilder(text);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		final String body = defTextProvider.getTextForLocale("95000116", locale);
		// The email content reuses renderBody, so the expiry date appears in both the in-app text
		// and the email.
		return Optional.of(new HelpText(decorateTitle(body), renderBody(locale, defTextProvider).toString()));
	}

	private final Optional<Instant> getExpiryDate() {
		return getStringParameter("EXPIRY_DATE").map(Instant::parse);
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		// Only EXPIRY_DATE is listed, matching the single key buildDetails writes.
		return Collections.singletonList("EXPIRY_DATE");
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
	}

}
