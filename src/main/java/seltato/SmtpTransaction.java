package seltato;

import java.sql.Connection;

/**
 * The database connection of one SMTP session. The session commits its own work; after a failure
 * the transaction rolls back, and at the end it gives the connection back.
 */
public interface SmtpTransaction {

    /**
     * @return the connection, or null if there is none
     */
    Connection getConnection();

    /**
     * Logs the failure and rolls back the work not yet committed; a failing rollback is logged.
     */
    void rollback(String message, Throwable cause);

    /**
     * Gives the connection back.
     */
    void close();
}
