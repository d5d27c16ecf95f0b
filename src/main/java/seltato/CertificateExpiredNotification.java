/*
 * Pinned, actionable notification that a certificate has expired, for admins and server holding
 * the two certificate permissions. The constructor stores the expiry as ISO instant text together
 * with the config property and the certificate reference. renderBody reads them back into a
 * localized template, renderMailContent sends that same body under a localized title, and
 * getDetails links to the certificate service settings.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificateExpiredNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificateExpiredNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificateExpiredNotification(Long loginId, Long orgId, Instant expiry, String propertyKey, String refId) {
        super(loginId, orgId, buildParams(expiry, propertyKey, refId), true);
    }

    private static Map<String, Object> buildParams(Instant expiry, String propertyKey, String refId) {
        Map<String, Object> params = new HashMap<>();
        // Stored as ISO-8601 UTC text so that getExpiryDate can parse it back with Instant.parse.
        // A null expiry makes format throw NullPointerException here.
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
        params.put("PROPERTY", propertyKey);
        params.put("CERT", refId);
        return params;
    }

    @Override
    public boolean isPinned(){
        return true;
    }

    @Override
    public NotificationRestriction getMatcher(){
        return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
                .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
                .build();
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);

        String returnVal =  orgTheme.getTextForLocale("50012346", locale);
        // The expiry is shown in the server's default time zone as weekday, day, month name and
        // year in the given locale, with a leading space. Without a stored date this part is empty
        // text.
        String expiringOn = getExpiryDate()
                .map(i -> i.atZone(ZoneId.systemDefault()))
                .map(expiryFormat::format)
                .map(s -> " "+s)
                .orElse("");

        Optional<String> certValue = getStringParameter("CERT");
        Optional<String> configKey = getStringParameter("PROPERTY");
        // Placeholders %s1, %s2 and %s3 take the certificate reference, the property and the
        // expiry in that order, and missing values become empty text.
        return new StringBuilder(returnVal
                .replaceAll("%s1", certValue.orElse(""))
                .replaceAll("%s2", configKey.orElse(""))
                .replaceAll("%s3", expiringOn));
    }

    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000049", locale);
        return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, orgTheme).toString()));
    }

    private final Optional<Instant> getExpiryDate() {
        return getStringParameter("EXPIRY_DATE").map(Instant::parse);
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction("/rest/v1/CertificateServiceManager", "95000018"));
    }

}
