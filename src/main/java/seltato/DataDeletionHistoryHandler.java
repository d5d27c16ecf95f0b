/*
 * Returns the organisation's data deletion history on GET, once the caller is confirmed to hold
 * the matching access right; POST and PUT are rejected. getTemplateBuilder renders the resulting
 * map under the name datadeletionhist.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class DataDeletionHistoryHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return getOnlyMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection con) throws SQLException, ErrorCodeException {
    // A caller without the right gets 403 before any database access.
    if (!serverSession.hasRight("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
        (ProviderSupplier) appContext, con)) {
      throw new ErrorCodeException("User '" + serverSession.getUserName() +
          "' is not allowed to get data deletion history" +
          " because he's missing the access right " +
          "welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
           403);
    }

    // Get the data deletion history for this organization
    DataDeletionHistDao datadeletionhistory = new DataDeletionHistDao(appContext, getDataSource());
    // The history is always scoped to the caller's own organisation.
    resultMap = datadeletionhistory.listDeletionHistory(getOrganization(), con);
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    return renderMap(resultMap, "datadeletionhist", true);
  }

  @Override
  protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

}
