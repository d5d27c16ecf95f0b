/*
 * Notification that a bulk signing run has started. It carries no parameters, renders one
 * localized text, offers no mail content and links to the creator dashboard.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

public class BulkSignStartedNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public BulkSignStartedNotification(NotificationBuilder builder) {
        super(builder);
    }


    /**
     * Deep link target used by getDetails; it is static, so every instance of this type links to
     * the same dashboard page.
     */
    private static String dashboardPath = "/rest/signatureportal/v1/ui/Dashboard/Creator";

    public BulkSignStartedNotification(Long loginId, Long orgId) {
        super(loginId, orgId, new HashMap<>(), false);
    }

    @Override
    public NotificationRestriction getMatcher() {
        // Nothing is set on the builder, so the restriction has no admin flag, no server flag and
        // no permissions.
        return new NotificationOptionsBuilder().build();
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String message = orgTheme.getTextForLocale("95000126", locale);
        return new StringBuilder(message);
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction(dashboardPath, "95000127"));
    }
}
