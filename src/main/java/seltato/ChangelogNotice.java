/*
 * Notifies about a release. The constructor flattens a ReleaseNotes value into a map holding its
 * name, version and ISO date. renderBody later reads the version and date back from the stored
 * parameters to fill the %version placeholder. Because rendering uses only stored parameters, a
 * notice rebuilt through the builder constructor renders like a fresh one. No email content is
 * produced, and the details action opens the changelog path.
 */
package seltato;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Does not provide mail content!
 */
public class ChangelogNotice extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public ChangelogNotice(NotificationBuilder builder) {
        super(builder);
    }


	public ChangelogNotice(@NotNull Long userId, @NotNull Long recipient, @NotNull ReleaseNotes releaseNotes) {
		super(userId, recipient, buildDetails(releaseNotes), false);
	}

	private static Map<String, Object> buildDetails(ReleaseNotes releaseNotes) {
		final Map<String, Object> details = new HashMap<>();
		details.put(ChangelogNotice.releaseKey, releaseNotes.name());
		details.put(versionKey, releaseNotes.getVersion());
		// The date is stored as ISO yyyy-MM-dd text so that getReleaseDate can parse it back with
		// LocalDate.parse.
		details.put(releaseDateKey, DateTimeFormatter.ISO_LOCAL_DATE.format(releaseNotes.getReleaseDate()));
		return details;
	}

	/**
	 * Empty when no release date was stored; text that is not an ISO local date makes
	 * LocalDate.parse throw.
	 */
	private final Optional<LocalDate> getReleaseDate() {
		return getStringParameter(releaseDateKey).map(LocalDate::parse);
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme defTextProvider) {
		String text = defTextProvider.getTextForLocale("95000077", locale)
							.replaceAll("%version", formatVersion(locale));
		return new StringBuilder(text);
	}

	private final String formatVersion(Locale locale) {
		final DateTimeFormatter format = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale);
		// Example: version 5.2 with a stored date gives 5.2, a space, and the short localized date
		// in parentheses. Without a date only 5.2 remains, and with neither value stored the
		// placeholder becomes empty.
		final String date = getReleaseDate().map(value -> " (" + value.format(format) + ")").orElse("");
		return getStringParameter(versionKey).orElse("") + date;
	}

	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme defTextProvider) {
		return Optional.empty();
	}

	@Override
	public List<String> getIgnoredParameterKeys() {
		// Lists only the version and release-date keys; the RELEASE key written by buildDetails is
		// not included.
		return Arrays.asList(versionKey, releaseDateKey);
	}

	@Override
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().setForAdmin(false).setForServer(false).setPermissions(Permission.GET_ADMIN_NOTIFICATIONS).build();
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction(ChangelogNotice.changelogPath, "95000078"));
	}

	/**
	 * buildDetails writes under these keys and the getters read them back, so renaming one leaves
	 * previously stored notices unreadable.
	 */
	public static String releaseKey = "RELEASE";
	public static String versionKey = "VERSION";
	public static String releaseDateKey = "RELEASE_DATE";

	public static String changelogPath = "/rest/v1/Notifications?open=changelog";

}
