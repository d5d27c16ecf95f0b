/*
 * Pinned notification that the push notification certificate failed validation, for admins and
 * server holding the two certificate permissions. Only the push type is stored, and renderBody
 * puts it into a localized template. The mail repeats that body under a localized title, and
 * getDetails links to the push notification settings.
 */
package seltato;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class CertificatePushValidationErrorNotification extends Notification2 {

    /** Rebuilds a stored notification of this type from its stored values. */
    public CertificatePushValidationErrorNotification(NotificationBuilder builder) {
        super(builder);
    }


    public CertificatePushValidationErrorNotification(Long loginId, Long orgId, String pushType) {
        super(loginId, orgId, buildParams(pushType), true);
    }

    private static Map<String, Object> buildParams(String pushType) {
        Map<String, Object> params = new HashMap<>();
        // This is the only parameter, and renderBody reads it back under the same key, so both
        // places must keep the PUSH_TYPE name.
        params.put("PUSH_TYPE", pushType);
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

    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String returnVal =  orgTheme.getTextForLocale("53000031", locale);
        Optional<String> pushValue = getStringParameter("PUSH_TYPE");
        // Replaces %s1 with the push type, or with empty text when the parameter is missing.
        return new StringBuilder(returnVal.replaceAll("%s1", pushValue.orElse("")));
    }

    public Optional<HelpText> renderMailContent(Locale locale, OrgTheme orgTheme) {
        String title = orgTheme.getTextForLocale("95000054", locale);
        return Optional.of(new HelpText(decorateTitle(title), renderBody(locale, orgTheme).toString()));
    }

    @Override
    public Optional<EmailAction> getDetails() {
        return Optional.of(new OpenDeeplinkAction("/rest/v2/PushNotificationSettings", "95000018"));
    }

}
