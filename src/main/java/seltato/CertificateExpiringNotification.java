/*
 * Pinned notification that a certificate will expire soon, for admins and server holding the
 * notification and certificate configuration permissions. Its parameters hold the expiry as ISO
 * instant text, the config property and the certificate reference. renderBody fills them into a
 * localized template, and renderMailContent reuses that body under a localized title. getDetails
 * links to the certificate service settings.
 */
package seltato;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificateExpiringNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificateExpiringNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificateExpiringNotification(Long loginId, Long orgId, Instant expiry, String propertyKey, String refId) {
        super(loginId, orgId, buildParams(expiry, propertyKey, refId), true);
    }

    private static Map<String, Object> buildParams(Instant expiry, String propertyKey, String refId) {
        Map<String, Object> params = new HashMap<>();
        // ISO_INSTANT text is the form getExpiryDate parses back with Instant.parse. The expiry
        // must not be null, or format throws.
        params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiry));
        params.put("PROPERTY", propertyKey);
        params.put("CERT", refId);
        return params;
    }

    @Override
    public NotificationRestriction getMatcher() {
        return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
                .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
                .build();
    }

    @Override
    public boolean isPinned() { return true; }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
        String returnVal =  orgTheme.getTextForLocale("50012347", locale);
        // Formatted in the server's default zone with the locale's weekday and month names, and
        // prefixed by a space so it joins the template text. An absent date leaves nothing.
        String expiringOn = getExpiryDate()
                .map(i -> i.atZone(ZoneId.systemDefault()))
                .map(expiryFormat::format)
                .map(s -> " "+s)
                .orElse("");

        Optional<String> certValue = getStringParameter("CERT");

        Optional<String> configKey = getStringParameter("PROPERTY");
        // Each placeholder is replaced in turn: %s1 with the certificate reference, %s2 with the
        // property and %s3 with the expiry. Missing values become empty text.
        return new StringBuilder(returnVal
                .replaceAll("%s1", certValue.orElse(""))
                .replaceAll("%s2", configKey.orElse(""))
                .replaceAll("%s3", expiringOn));
    }

    @Override
    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000050", locale);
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
