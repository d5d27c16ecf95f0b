/*
 * REST handler that answers GET with the SMS history of one ID and rejects POST and PUT as methods
 * not allowed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsHistoryHandler extends RestRequestHandler {
    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void executeGet(AppContext dbSession, Connection connection) throws SQLException, ErrorCodeException {
        SecSignID secSignID;

        // Fails before any lookup when the session has no logged-in ID.
        if (serverSession.getSecSignIdBo() == null) throw new IllegalArgumentException("LoggedIn SecSign ID null");

        // Another user's history, named by the single path parameter, is read only when the
        // session passes the credential check for this operation; otherwise, or with any other
        // parameter count, the caller's own ID is used.
        if (serverSession.verifyCredentials("welroren.secsignid.rest.v2.SmsHistory.getSmsHistory", dbSession, connection)  &&
                getParamCount() == 1)
            secSignID = findSecSignIdWithFlag(getParam(0), true, dbSession, connection);
        else
            secSignID = serverSession.getSecSignIdBo();

        final SmsHistoryDao dao = new SmsHistoryDao(dbSession, getAuthContext());
        final Map<String, Object> map = dao.findHistoryBySecSignId(secSignID, connection);
        // The result also carries the resolved owner's username under smshistoryuser.
        map.put("smshistoryuser", secSignID.getUserName());

        resultMap = map;
    }

    @Override
    protected void executePost(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        return renderMap(resultMap, "sms_history", true);
    }
}
