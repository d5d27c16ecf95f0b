/*
 * Delegates to objects built fresh on each call from the injected context. assignProfile runs a
 * manual check of a single Check for one user, and saveProfile persists a notification; both use
 * the injected connection.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ProfileAssignerImpl implements ProfileAssigner {

    @Injectable
    private AppContext dataSession;

    @Injectable
    private Connection connection;

    @Override
    public void assignProfile(@NotNull Long userIdId, Check check) {
        new PeriodicNotificationsJob(dataSession).runManualCheck(userIdId, Collections.singletonList(check), connection);
    }

    @Override
    public void saveProfile(@NotNull Notification2 notification) {
        new NotificationService(dataSession).persistNotification(notification, connection);
    }
}
