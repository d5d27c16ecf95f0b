package seltato;

import welroren.log.bo.LogMessageAlert;

/**
 * Bo access class that reads the LogMessageAlert Bos from the database: which alert admins are told of
 * which failed requests.
 */
public class LogMessageAlertService extends BusinessLogic<LogMessageAlert> {

    public LogMessageAlertService(AppContext appContext, SecAppServerThread owningThread) {
        super(appContext, owningThread);
    }

    @Override
    protected LogMessageAlert newBo() {
        return new LogMessageAlert();
    }
}
