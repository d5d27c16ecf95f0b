package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.log.bo.SecPKILogLevel;

/**
 * Business logic of the log levels of the servers (table SecPKILogLevel, one row per server).
 */
public class LogLevelDao extends BusinessLogic<SecPKILogLevel> {

    public LogLevelDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SecPKILogLevel newBo() {
        return new SecPKILogLevel();
    }

    /**
     * Writes the values of the level to the rows matching the filter.
     *
     * @return the number of changed rows.
     */
    public long update(SecPKILogLevel level, SecPKILogLevel filter, Connection connection) throws StatusException, SQLException {
        // Every row the filter matches is overwritten, so a filter that matches several servers
        // changes all of them.
        return replaceBo(level, filter, connection);
    }
}
