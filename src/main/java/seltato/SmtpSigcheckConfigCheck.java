/*
 * Checks an organization's signature-check settings only when the license enables that feature. A
 * configured organization with a negative mode gets one notification and nothing else. Otherwise
 * each questionable setting, from an empty whitelist to archiving without deletion or signature
 * checking turned off, adds a message notification with its own code string.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SmtpSigcheckConfigCheck implements Check {
    private final AppContext config;
    private final Connection connection;

    public SmtpSigcheckConfigCheck(@NotNull final AppContext config, @NotNull final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        if (!this.config.getLicenceConfig().isSmtpSigcheckEnabled()) {
            return Collections.emptyList();
        }
        Logger.logVerbose("Smtp Sigcheck Config Check started for Org " + orgId);

        List<Notification2> list = new ArrayList<>();
        final CheckSettings settings = this.config.getOrgSettings(orgId).getCheckSettings();


        if (config.isOrgConfigured(orgId, this.connection)) {
            // A negative mode ends the check early, so the three setting checks below are skipped.
            if (settings.getMode() < 0) {
                list.add(new SmtpSigCheckConfigNotification(userId, orgId));
                return list;
            }
        }

        if (settings.getWhitelist().isEmpty()) {
            list.add(new SmtpSigCheckNotification(userId, orgId, "96000110"));
        }
        // Archiving while delete-after is off is reported.
        if (!settings.isDeleteAfter() && settings.isArchive()) {
            list.add(new SmtpSigCheckNotification(userId, orgId, "96000105"));
        }
        // Parsed as (validOnly non-null and true) or checkSignature. A null validOnly counts as
        // false, so the notification appears only when both are off.
        if (!(settings.getValidOnly() != null && settings.getValidOnly() || settings.isCheckSignature())) {
            list.add(new SmtpSigCheckNotification(userId, orgId, "96000112"));
        }

        return list;
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.SMTP_CHECK_CONFIG_PORT_NOT_SET_WARNING, NotificationType.SMTP_CHECK_CONFIG_WARNING);
    }
}
