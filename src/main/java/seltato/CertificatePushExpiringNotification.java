/*
 * Pinned notification that the push notification certificate will expire soon, for admins and
 * server holding the two certificate permissions. The push type and the expiry are stored as
 * parameters when the notification is created and read back each time the body is rendered. The
 * mail content wraps that same body in a localized title, and getDetails links to the push
 * notification settings.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificatePushExpiringNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificatePushExpiringNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificatePushExpiringNotification(Long loginId, Long orgId, Instant expiry, String pushType) {
        super(loginId, orgId, buildParams(expiry, pushType), true);
    }

    private static Map<String, Object> buildParams(Instant expiryDate, String pushType) {
        Map<String, Object> params = new HashMap<>();
        // Stored as ISO_INSTANT text, which getExpiryDate parses back. A null expiry makes format
        // throw NullPointerException.
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
        params.put("PUSH_TYPE", pushType);
        return params;
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public NotificationRestriction getMatcher(){
        return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
                .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
                .build();
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000053", locale);
        return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, orgTheme).toString()));
    }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String returnVal =  orgTheme.getTextForLocale("53000033", locale);
        // Converted to the server's default zone and formatted with the locale's names. A leading
        // space joins it to the sentence, and it is empty when no date is stored.
        String expiringOn = getExpiryDate()
                .map(i -> i.atZone(ZoneId.systemDefault()))
                .map(expiryFormat::format)
                .map(s -> " "+s)
                .orElse("");

        Optional<String> pushValue = getStringParameter("PUSH_TYPE");
        // Fills %s1 with the push type and %s2 with the expiry text.
        returnVal = returnVal.replaceAll("%s1", pushValue.orElse(""))
                .replaceAll("%s2", expiringOn);
        return new StringBuilder(returnVal);
    }

    private final Optional<Instant> getExpiryDate() {
        return getStringParameter("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction("/rest/v2/PushNotificationSettings", "95000018"));
    }

}
