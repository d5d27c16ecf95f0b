/*
 * Checks an organization's inbox settings only when the license enables the SMTP inbox, and
 * otherwise returns no notifications.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SmtpInboxConfigCheck implements Check {
    private final AppContext config;
    private final Connection connection;

    public SmtpInboxConfigCheck(@NotNull final AppContext config, @NotNull final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        if (!this.config.getLicenceConfig().isSmtpInboxEnabled()) {
            return Collections.emptyList();
        }
        Logger.logVerbose("Smtp Inbox Config Check started for Org " + orgId);

        List<Notification2> list = new ArrayList<>();
        final InboxSettings settings = this.config.getOrgSettings(orgId).getInboxSettings();

        // The port test applies only to an organization that isOrgConfigured reports as
        // configured. A negative port there returns just the port notification and skips the
        // folder check.
        if (config.isOrgConfigured(orgId, this.connection)) {
            if (settings.getPort() < 0) {
                list.add(new SmtpInboxConfigNotification(userId, orgId));
                return list;
            }
        }
        // Also reached for unconfigured organizations, so an empty folder list is reported whether
        // or not the port was checked.
        if (settings.getFolders().isEmpty()) {
            list.add(new SmtpInboxConfigStep(userId, orgId, "96000111"));
        }

        return list;
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.SMTP_INBOX_CONFIG_WARNING, NotificationType.SMTP_INBOX_CONFIG_PORT_NOT_SET_WARNING);
    }
}
