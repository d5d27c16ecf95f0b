/*
 * Applies a set of group access changes for data items over the given connection. Each removed
 * link is deleted and each added link is inserted. After each change the names of the affected
 * data item and user group are looked up, and an audit log entry is written under the session
 * user. All removals run before any addition.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;

/**
 * Business logic for {@link DataItemAccess} objects.
 */
public class DataItemAccessService extends AbstractDatabaseCheck<DataItemAccess> {

  /**
   * @param context Current {@link AppContext}.
   * @param session Current session thread.
   */
  public DataItemAccessService(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  /**
   * @return a newly created {@link DataItemAccess} instance.
   */
  @Override
  protected DataItemAccess newBo() {
    return new DataItemAccess();
  }

  public ProfileResponse applyAccessChanges(Connection connection, AccessChangeSet accessChangeSet) throws StatusException, SQLException, LookupException {
    ProfileResponse profileResponse = new ProfileResponse();
    DataItemAccessService dataItemAccessService = new DataItemAccessService(context, session);
    UserGroupDao2 userGroupService = new UserGroupDao2(context, session);
    DataItemService dataItemService = new DataItemService(context, session);

    // A null removed or added list is skipped, so a change set may carry only one of them.
    if (null != accessChangeSet.getRemoved()) {
      for (DataItemAccess dataItemAccess : accessChangeSet.getRemoved()) {
        dataItemAccessService.deleteBo(dataItemAccess, connection);

        // The names are read after the change, by the ids held in the access object, only to build
        // the audit message.
        DataItem dataItem = dataItemService.getDataItemById(dataItemAccess.getDataItemId(), connection);
        UserGroup userGroup = userGroupService.findById(dataItemAccess.getUserGroupId(), connection);

        String message = "DataItem: '" + dataItem.getName() + "' gelöscht aus Benutzergruppe '" + userGroup.getName() + "'";
        getAuditLog().log(connection,
                                          session.getUserId(), 2301, message, dataItemAccess.getUserGroupId(), "usergroupid", dataItemAccess.getDataItemId(), "dataitemid");
      }
    }
    // Because this loop runs after the removals, a pair of user group and data item listed in both
    // removed and added ends up present.
    if (null != accessChangeSet.getAdded()) {
      for (DataItemAccess dataItemAccess : accessChangeSet.getAdded()) {
        dataItemAccessService.insertBo(dataItemAccess, connection, false);

        DataItem dataItem = dataItemService.getDataItemById(dataItemAccess.getDataItemId(), connection);
        UserGroup userGroup = userGroupService.findById(dataItemAccess.getUserGroupId(), connection);

        String message = "DataItem: '" + dataItem.getName() + "' eingefügt in die Benutzergruppe '" + userGroup.getName() + "'";
        getAuditLog().log(connection,
                                          session.getUserId(), 2100, message, dataItemAccess.getUserGroupId(), "usergroupid", dataItemAccess.getDataItemId(), "dataitemid");
      }
    }
    // The response reports success with status code 0 whenever both loops finish; any failure
    // leaves by exception instead of through a status.
    profileResponse.setStatusMsg("OK");
    profileResponse.setStatusCode(0);

    return profileResponse;
  }
}
