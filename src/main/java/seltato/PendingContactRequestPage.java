/*
 * Builds the notification that tells a user about pending contact requests. Its body and mail
 * title are org-themed localized texts, its details action opens a deeplink filtered to pending
 * requests, and its matcher turns off both server and admin delivery.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Page showing the pending contact requests.
 * 
 */
public class PendingContactRequestPage extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public PendingContactRequestPage(NotificationBuilder builder) {
        super(builder);
    }


	public PendingContactRequestPage(@NotNull Long userId, @NotNull Long orgId) {
		// A new page starts with an empty parameter map, because nothing in its rendering reads a
		// stored parameter.
		super(userId, orgId, new HashMap<>(), true);
	}

	@Override
	public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
		return new StringBuilder(orgTheme.getTextForLocale("96001080", locale));
	}

	@Override
	public Optional<EmailAction> getDetails() {
		return Optional.of(new OpenDeeplinkAction("/rest/v1/ContactRequest?filter=pending", "96001079"));
	}

	@Override
	public NotificationRestriction getMatcher() {
		return new NotificationOptionsBuilder().setForServer(false).setForAdmin(false).build();
	}

	/**
	 * The mail text reuses renderBody, so the mail and the page body always show the same
	 * localized text.
	 */
	@Override
	public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
		return Optional
				.of(new HelpText(orgTheme.getTextForLocale("96001081", locale), renderBody(locale, orgTheme).toString()));
	}

}
