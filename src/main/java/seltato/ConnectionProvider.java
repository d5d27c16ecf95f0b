package seltato;

import java.sql.SQLException;

/**
 * Hands out a connection of one database, e.g. to test a newly opened connection pool.
 */
@FunctionalInterface
public interface ConnectionProvider {

    /**
     * Single abstract method, so a lambda can serve as provider; failures surface as SQLException.
     */
    TrackedConnection getConnection() throws SQLException;
}
