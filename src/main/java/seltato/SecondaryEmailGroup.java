package seltato;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The default email group of the SecSign ID server (group type 2): account, certificate, login and
 * notification mails, the SMS patterns (56, 57) and the push notification patterns (71, 72).
 */
public class SecondaryEmailGroup extends DefaultEmailGroup {

    public static final Set<Integer> typeIds = Collections.unmodifiableSet(CollectionUtils.newSet(new Integer[]{
            1, 9, 11, 13, 14, 15, 16, 42, 43, 47, 48, 50, 54, 55, 56, 57, 59, 60, 63, 65, 66, 67, 68,
            71, 72, 73, 74}));

    /**
     * Base name of the default pattern file of each type (emailpattern/pattern/&lt;name&gt;_en).
     */
    public static final Map<Integer, String> fileNames = Map.ofEntries(
            Map.entry(1, "email_confirmation"),
            Map.entry(9, "user_password"),
            Map.entry(11, "user_created"),
            Map.entry(13, "user_imported"),
            Map.entry(14, "initial_password"),
            Map.entry(15, "signup_invitation"),
            Map.entry(16, "password_reset_link"),
            Map.entry(42, "onboarding"),
            Map.entry(43, "password_reset_otp"),
            Map.entry(47, "certificate_expiry"),
            Map.entry(48, "remote_signature_identification"),
            Map.entry(50, "timestamp_quota_expiry"),
            Map.entry(54, "certificate_issued"),
            Map.entry(55, "smartcard_renewal"),
            Map.entry(56, "sms_otp"),
            Map.entry(57, "sms_phone_confirmation"),
            Map.entry(59, "mobile_phone_changed"),
            Map.entry(60, "login_not_set_up"),
            Map.entry(63, "signature_image_missing"),
            Map.entry(65, "certificate_request_pending"),
            Map.entry(66, "softkey_download"),
            Map.entry(67, "certificate_rejected"),
            Map.entry(68, "lock_ticket"),
            Map.entry(71, "push_approval_subject"),
            Map.entry(72, "push_approval_body"),
            Map.entry(73, "notification_reminder"),
            Map.entry(74, "account_activation"));

    public SecondaryEmailGroup(final AppContext appContext) {
        super(appContext);
    }

    @Override
    public int getGroupTypeId() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.getCode();
    }

    @Override
    protected String getGroupKey() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.name();
    }

    @Override
    protected String getGroupName() {
        return EMailGroupTypeService.EMailGroupTypeKind.SecSignID.name();
    }

    @Override
    protected UserTO getBaseDocument() {
        return new UserTO();
    }

    /**
     * These patterns carry nothing beyond the stored pattern.
     */
    @Override
    protected UserTO decorateDocument(final UserTO doc) {
        return doc;
    }

    @Override
    protected Set<Integer> getPatternTypeIds() {
        return typeIds;
    }
}
