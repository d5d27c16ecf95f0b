/*
 * Checks an organization's mail server settings. A blank host or sender, or a negative port,
 * yields one AdminConfigNotice; otherwise each missing optional setting adds an
 * SmtpConfigNotification with a code string.
 */
package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MailAdminConfigCheck implements Check {

    private final AppContext config;

    public MailAdminConfigCheck(@NotNull final AppContext config) {
        this.config = config;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        Logger.logVerbose("Mail Admin Config Check started for Org " + orgId);

        List<Notification2> list = new ArrayList<>();
        GeneralSettings conf = this.config.getOrgSettings(orgId).getGeneralSettings();

        // Required settings are checked first, and when any of them fails the optional checks are
        // skipped, so only that one notice results.
        if (StringUtils.isBlank(conf.getHost()) ||
            StringUtils.isBlank(conf.getSender()) ||
            conf.getPort() < 0) {

            list.add(new AdminConfigNotice(userId, orgId));
        } else {
            // optional parameter check
            if (StringUtils.isBlank(conf.getErrorSender())) {
                list.add(new SmtpConfigNotification(userId, orgId, "96000103"));
            }

            // Uses the same code as the error sender check, so both blank fields give two
            // notifications with equal codes.
            if (StringUtils.isBlank(conf.getErrorRecipient())) {
                list.add(new SmtpConfigNotification(userId, orgId, "96000103"));
            }

            // A null useAuthentication counts as false, and having either authentication or TLS on
            // avoids this notification.
            if (!((conf.getUseAuthentication() != null && conf.getUseAuthentication()) || conf.isUseTls())) {
                list.add(new SmtpConfigNotification(userId, orgId, "96000113"));
            }
        }

        return list;
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.MAIL_SERVER_SETTING_MISSING, NotificationType.MAIL_ADMIN_CONFIG_WARNING);
    }
}
