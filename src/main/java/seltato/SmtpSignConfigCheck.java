/*
 * Checks an organization's SMTP signing settings only when the license enables signing. A
 * configured organization with a negative timeout gets only a step notification. Otherwise up to
 * three message steps are added, depending on the signed headers, the debug flag, the rules and
 * whether signing is enabled.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SmtpSignConfigCheck implements Check {
    private final AppContext config;
    private final Connection connection;

    public SmtpSignConfigCheck(@NotNull final AppContext config, @NotNull final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        if (!this.config.getLicenceConfig().isSmtpSignEnabled()) {
            return Collections.emptyList();
        }
        Logger.logVerbose("Smtp Sign Config Check started for Org " + orgId);

        List<Notification2> list = new ArrayList<>();
        final SmtpSignConfigTO settings = this.config.getOrgSettings(orgId).getSmtpSignConfig();

        if (config.isOrgConfigured(orgId, this.connection)) {
            if (settings.getTimeout() < 0) {
                list.add(new SmtpSignConfigStep(userId, orgId));
                return list;
            }
        }

        // An empty signed-header list is reported regardless of the debug flag.
        if (settings.getSignedHeaders().isEmpty()) {
            list.add(new SmtpSignConfigMessageStep(userId, orgId, "96000109"));
        }
        // This notice is added only when debug is off, while the rules and signing checks below
        // apply only when it is on, so the two groups never appear together.
        if (!settings.isDebug()) {
            list.add(new SmtpSignConfigMessageStep(userId, orgId, "96000101"));
        }
        if (settings.isDebug() && settings.getRules().isEmpty()) {
            list.add(new SmtpSignConfigMessageStep(userId, orgId, "96000104"));
        }
        // A null signEnabled counts as false, and signing counts as enabled when either flag is
        // set.
        final boolean noSigningEnabled = !(settings.getSignEnabled() != null && settings.getSignEnabled() || settings.getEnabled());
        if (settings.isDebug() && noSigningEnabled) {
            list.add(new SmtpSignConfigMessageStep(userId, orgId, "96000102"));
        }
        return list;
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.SMTP_SIGN_CONFIG_WARNING, NotificationType.SMTP_SIGN_CONFIG_PORT_NOT_SET_WARNING);
    }
}
