/*
 * Pinned notification that a certificate failed validation, for admins and server holding the
 * notification and certificate configuration permissions. It stores the config property and the
 * certificate reference, renders them into a localized template and sends that body as mail under
 * a localized title. Unlike the other certificate notifications here, it offers no deep link
 * action.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificateValidationErrorNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificateValidationErrorNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificateValidationErrorNotification(Long loginId, Long orgId, String optionKey, String cert) {
        super(loginId, orgId, buildParams(optionKey, cert), true);
    }

    private static Map<String, Object> buildParams(String optionKey, String cert) {
        Map<String, Object> params = new HashMap<>();
        params.put("PROPERTY", optionKey);
        // The CERT and PROPERTY keys must match the ones read in renderBody.
        params.put("CERT", cert);
        return params;
    }

    @Override
    public NotificationRestriction getMatcher(){
        return new NotificationOptionsBuilder().setForAdmin(true).setForServer(true)
                .setPermissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_ID_SERVER_CERTIFICATE_CONFIGURATION)
                .build();
    }

    @Override
    public boolean isPinned(){
        return true;
    }

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String returnVal =  orgTheme.getTextForLocale("50012345", locale);
        Optional<String> certValue = getStringParameter("CERT");
        Optional<String> configKey = getStringParameter("PROPERTY");
        // %s1 becomes the certificate reference and %s2 the property, and each is empty when
        // absent.
        returnVal = returnVal.replaceAll("%s1", certValue.orElse(""))
                .replaceAll("%s2", configKey.orElse(""));
        return new StringBuilder(returnVal);
    }

    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000051", locale);
        return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, orgTheme).toString()));
    }

    @Override
    public Optional<EmailAction> getDetails() {
        // With no action, NotificationPageMapper.toMap leaves the action entry out for this
        // notification.
        return Optional.empty();
    }
}
