package seltato;

import java.sql.Connection;

/**
 * Implement this interface to be handed database connections.
 */
public interface ConnectionCallback {
    /**
     * @param connection the database connection.
     */
    void onConnect(Connection connection);
}
