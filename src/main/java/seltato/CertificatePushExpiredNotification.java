/*
 * Pinned, actionable notification that the push notification certificate has expired, for admins
 * and server holding the two certificate permissions. It stores the push type and the expiry as
 * ISO instant text and renders them into a localized template. The same body is used as mail text
 * under a localized title, and getDetails links to the push notification settings.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificatePushExpiredNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificatePushExpiredNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificatePushExpiredNotification(Long loginId, Long orgId, Instant expiry, String pushType) {
        super(loginId, orgId, buildParams(expiry, pushType), true);
    }

    private static Map<String, Object> buildParams(Instant expiryDate, String pushType) {
        Map<String, Object> params = new HashMap<>();
        // Kept as ISO instant text so the stored parameters stay strings; getExpiryDate turns it
        // back into an Instant.
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
        params.put("PUSH_TYPE", pushType);
        return params;
    }

    @Override
    public boolean isPinned(){
        return true;
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    @Override
    public NotificationRestriction getMatcher(){
        return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
                .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
                .build();
    }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String returnVal =  orgTheme.getTextForLocale("53000032", locale);
        // In the server's default zone and the given locale, the expiry reads as weekday, day,
        // month name and year after a leading space. Without a stored date it is empty.
        String expiringOn = getExpiryDate()
                .map(i -> i.atZone(ZoneId.systemDefault()))
                .map(expiryFormat::format)
                .map(s -> " "+s)
                .orElse("");

        Optional<String> pushValue = getStringParameter("PUSH_TYPE");
        // %s1 takes the push type and %s2 the expiry, and each is empty when missing.
        returnVal = returnVal.replaceAll("%s1", pushValue.orElse(""))
                .replaceAll("%s2", expiringOn);
        return new StringBuilder(returnVal);
    }

    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000052", locale);
        return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, orgTheme).toString()));
    }

    private final Optional<Instant> getExpiryDate() {
        return getStringParameter("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction("/rest/v2/PushNotificationSettings", "95000018"));
    }

}
