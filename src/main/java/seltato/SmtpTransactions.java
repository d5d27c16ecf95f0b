package seltato;

import java.sql.Connection;

/**
 * The transactions of SMTP sessions: none yet, or one on a connection of the context.
 */
public final class SmtpTransactions {

    /**
     * No connection yet: rollback only logs the failure, and close does nothing.
     */
    public static final SmtpTransaction NO_TRANSACTION = new SmtpTransaction() {

        @Override
        public Connection getConnection() {
            // A null connection tells callers there is no transaction.
            return null;
        }

        @Override
        public void rollback(String message, Throwable cause) {
            // Nothing to roll back; the failure is only logged.
            Logger.logError(message);
            Logger.logException(cause);
        }

        @Override
        public void close() {
        }
    };

    private SmtpTransactions() {
    }

    /**
     * @return the transaction on the connection; the context rolls it back and takes it back
     */
    public static SmtpTransaction of(AppContext context, Connection connection) {
        // Each call wraps the given connection. Rollback and close are left to the context.
        return new SmtpTransaction() {

            @Override
            public Connection getConnection() {
                return connection;
            }

            @Override
            public void rollback(String message, Throwable cause) {
                context.rollback(connection, message, cause);
            }

            @Override
            public void close() {
                context.closeConnection(connection);
            }
        };
    }
}
