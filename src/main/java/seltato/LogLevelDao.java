package seltato;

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
}
