/*
 * Reads and creates data items and decides whether a requestor may use a named data item. Creation
 * builds a DataItem from the given fields and passes it through processCreateRequest. That method
 * checks the mandatory fields, stamps the session's org id and upserts the item; createDataItem
 * turns any nonzero status from it into a StatusException. checkAccess first asks UserIdService2
 * for a login-status reason, then loads the user with groups and asks it about the named data
 * item. It maps the outcome to a status code and message and records the decision both as a
 * verbose log line and as event 2302 through the connection pool.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.user.bo.UserId;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

public class DataItemService extends HierarchicalService<DataItem> {

    @Override
    protected DataItem newBo() {
        return new DataItem();
    }

    public DataItemService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    public Map<DataItem, DataItemAccess> getAccessByUserGroupId(Long userGroupId, Connection con) throws SQLException, StatusException {
        if (null == userGroupId) {
            throw new StatusException("userGroupId 'null' not allowed in getUserGroupDataItem.");
        }
        // Null group ids are rejected before loadChildMap is called with the DATAITEMACCESS table
        // and its USERGROUPID column.
        return this.loadChildMap(new DataItem(), userGroupId, null, null, "DATAITEMACCESS", "USERGROUPID", new DataItemAccess(), true, con);
    }

    public DataItem getDataItemById(Long dataItemId, Connection con) throws SQLException, StatusException {
        return this.findById(dataItemId, con);
    }

    public Long createDataItem(String shortName, String description, Long parentID, Long orgID, Connection con) throws SQLException, StatusException, BoException {
        if (shortName == null) {
            throw new StatusException("Cannot create a new dataitem. Short name is null.");
        }

        DataItem dataItem = new DataItem();
                dataItem.setName(shortName);
                dataItem.setDescription(description);
                // The org id set here is replaced by the session's org id inside
                // processCreateRequest.
                dataItem.setOrgId(orgID);
                dataItem.setStatusId(0L);

        // Without a parent id the item is placed under parent id 1, and every item created this
        // way starts with status id 0.
        if (parentID != null) {
            dataItem.setParentId(parentID);
        } else { //default parent
            dataItem.setParentId(1L);
        }

        DataItemRequest req = new DataItemRequest();
                        req.setDataItem(dataItem);

        DataItemResponse res = this.processCreateRequest(req, con);

        // A validation failure comes back as status 105; for example, a null description ends in
        // StatusException(105, "missing Description in request") instead of a returned id.
        if (res.getStatusCode() != 0) {
            throw new StatusException(res.getStatusCode(), res.getStatusMsg());
        } else {
            return res.getDataItemId();
        }
    }

    public AccessCheckResponse checkAccess(Connection conn, CheckDataItemAccessRequest req) throws SQLException, StatusException {
        AccessCheckResponse resp = new AccessCheckResponse();
        String dataItemName = req.getDataItemName();

        Logger.logVerbose("Checking access to DataItem " + dataItemName);

        if (dataItemName == null) {
            throw new StatusException("missing dataItem name");
        }

        Long userIdId = null;
        // The requestor id is read from the request's access type value and widened to long; a
        // null value aborts before any lookup.
        Integer useridId = (req.getAccessType());
        if (useridId == null) {
            throw new StatusException("missing UserIdId of requestor");
        }
        else {
            userIdId = (long) useridId;
        }

        // 2001 stays only when checkLoginStatus gives no reason but loadUserIdWithGroupLog returns
        // null. Any reason gives 1014, and a loaded user gives 0 or 2000, depending on whether
        // allowDataItem returns a message.
        int statusCode = 2001;
        UserIdService2 userIdService = new UserIdService2(context, session);
        // access decision
        String reason = userIdService.checkLoginStatus(conn, userIdId, false);
        if (null != reason) {
            statusCode = 1014;
        }
        else {
            UserId userId = userIdService.loadUserIdWithGroupLog(conn, userIdId, true);
            if (null != userId) {
              String ADId = userId.allowDataItem(dataItemName);
              if (null != ADId) {
                resp.setAccessMessage(ADId);
                statusCode = 0;
              }
              else {
                  statusCode = 2000;
              }
            }
        }

        String decision = null;
        // Maps the status code to the text used in the log line, the event and the response.
        switch (statusCode) {
        case 0:
            decision = "access granted";
            break;
        case 2000:
            decision = "access denied";
            break;
        case 2001:
            decision = "userIdId unknown";
            break;
        case 1014:
            decision = "account locked";
        default:
            break;
        }
        Logger.logVerbose("Access to " + dataItemName + " for UserIdId " + userIdId + " decision = " + decision);

        ConnectionPool pool=getConnectionPool();
        pool.logEvent(conn, 2302,
                "Access to " + dataItemName + " for UserIdId " + userIdId + " decision = " + decision,
                userIdId, "userid", session.getSessionOrgId());

        resp.setStatusMsg(decision);
        resp.setStatusCode(statusCode);
        return resp;
    }

    public DataItemResponse processCreateRequest(DataItemRequest req, Connection con) throws SQLException, StatusException, BoException {
        DataItemResponse res = new DataItemResponse();

        DataItem dataItem = req.getDataItem();

        if (null == dataItem) {
            res.setStatusCode(105);
            res.setStatusMsg("missing dataItem in request");
            Logger.logInfo("missing dataItem in request");
            return res;
        }

        // The session org id overwrites whatever org id the request carried, before any field is
        // checked.
        dataItem.setOrgId(session.getSessionOrgId());

        // check mandatory fields
        if (null == dataItem.getName()) {
            res.setStatusCode(105);
            res.setStatusMsg("missing ShortName in request");
            Logger.logInfo("missing ShortName in request");
            return res;
        }
        if (null == dataItem.getDescription()) {
            res.setStatusCode(105);
            res.setStatusMsg("missing Description in request");
            Logger.logInfo("missing Description in request");
            return res;
        }

        upsertBo(dataItem, con);

        res.setStatusCode(0);
        res.setStatusMsg("OK");

        // dataItemId is maintained by upsertBo()
        res.setDataItemId(dataItem.getId());

        return res;
    }
}
