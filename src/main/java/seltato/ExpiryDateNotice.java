/*
 * Builds a pinned, actionable notification about a licence expiry instant. The instant is stored
 * as ISO-8601 text under EXPIRY_DATE and parsed back at render time. It is then shown as a long
 * localized date inside the body template. The email uses one localized text as the decorated
 * title and the rendered body as content, and the details action deeplinks to the licence section.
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

public class ExpiryDateNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public ExpiryDateNotice(NotificationBuilder builder) {
        super(builder);
    }


	public ExpiryDateNotice(Long orgId, Long recipient, Instant expiry) {
		super(orgId, recipient, buildDetails(expiry), true);
	}

	private static Map<String, Object> buildDetails(Instant expiry) {
		final Map<String, Object> details = new HashMap<>();
		// ISO_INSTANT writes UTC text that Instant.parse in getExpiryDate reads back exactly.
		details.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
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

	/**
	 * Unlike ExpiryDateWarning, this type reports itself as actionable.
	 */
	@Override
	public boolean isActionable() {
		return true;
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
		// The instant is converted in the JVM default zone, so the weekday and day shown can
		// differ from the UTC day that was stored. The leading space is added only when a date
		// exists; with no stored date, %s1 is replaced by an empty string and leaves no stray
		// space.
		final String expiry = getExpiryDate()
				.map(i -> i.atZone(ZoneId.systemDefault()))
				.map(format::format)
				.map(s -> " " + s)
				.orElse("");
		String text = defTextProvider.getTextForLocale("95000113", locale)
							.replaceAll("%s1", expiry);
		return new StringBuilder(text);
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		// Despite the variable name, this text becomes the decorated email title; renderBody
		// supplies the content.
		final String body = defTextProvider.getTextForLocale("95000114", locale);
		return Optional.of(new HelpText(decorateTitle(body), renderBody(locale, defTextProvider).toString()));
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		return Collections.singletonList("EXPIRY_DATE");
	}

	/**
	 * Empty when EXPIRY_DATE is absent; text that is not an ISO instant makes Instant.parse throw.
	 */
	private final Optional<Instant> getExpiryDate() {
		return getStringParameter("EXPIRY_DATE").map(Instant::parse);
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
	}

}
