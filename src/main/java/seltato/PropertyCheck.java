/*
 * Reports use of the push provider certificate properties in the server options. If either
 * certificate file name is set, it returns one notification naming the property pattern; otherwise
 * it returns an empty list.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PropertyCheck implements Check {
    final AppContext config;
    final Connection connection;

    public PropertyCheck(@NotNull final AppContext config, @NotNull final Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    @Override
    public List<Notification2> check(final Long orgId, final Long userId) {
        Logger.logVerbose("Property Check started for Org " + orgId);

        final ServerOptions options = this.config.getServerOptions();
        List<Notification2> list = new ArrayList<>();

        // Either property alone is enough, and having both set still yields a single notification.
        if (options.getMobileApsProviderCertFileName() != null ||
            options.getMobileApsOsxProviderCertFileName() != null) {

            list.add(new PushNotificationSettingsNotification(userId, orgId, "secappserver.mobile.aps.*"));
        }

        Logger.logVerbose("Property Check executed for Org " + orgId);
        return list;
    }

    @Override
    public List<NotificationType> getTypes() {
        return Arrays.asList(NotificationType.PROPERTY_DEPRECATED_PUSH_NOTIFICATION);
    }
}
