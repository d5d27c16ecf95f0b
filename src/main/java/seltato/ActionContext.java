/*
 * Immutable holder handed to an ActionHandler, bundling the session, the JDBC connection, the
 * notification being acted on and the request parameters. NotificationDao.applyOnCompletion builds
 * one per call and passes it to the notification's handler.
 */
package seltato;

import java.sql.Connection;
import java.util.Map;

public class ActionContext {
    private final AppContext dbSession;
    private final Connection connection;
    private final Notification2 notification;
    /**
     * Stored as given, not copied, so handlers see the caller's map itself. It can be null, which
     * ExecuteActionPairAction checks for.
     */
    private final Map<String, Object> parameters;

    public ActionContext(
            final AppContext dbSession, final Connection connection, final Notification2 notification, Map<String, Object> parameters) {
        this.dbSession = dbSession;
        this.connection = connection;
        this.notification = notification;
        this.parameters = parameters;
    }

    public AppContext getDbSession() {
        return dbSession;
    }

    public AppContext getAppContext() {
        return dbSession;
    }

    public Notification2 getNotification() {
        return notification;
    }

    /**
     * The notification acted on, for the invitation handlers.
     */
    public Notification2 getInvitation() {
        return notification;
    }

    public Connection getConnection() {
        return connection;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
