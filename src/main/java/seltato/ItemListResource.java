/*
 * Read-only resource returning the list items of one pattern. GET needs exactly one path parameter
 * and turns it into a pattern id through SoapRequestUtils.parseIntOr, with 0 as the alternative
 * value. Each item found is put into the result map under its own key. POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class ItemListResource extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return readOnlyMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    if (this.getParamCount() == 1) {
      int patternId = SoapRequestUtils.parseIntOr(getParamInt(0), 0);
      List<ListItem> listItems = PatternHelper.findItems(patternId);
      for (ListItem item : listItems) {
        // Items that share a key overwrite each other, so the last one found wins.
        this.resultMap.put(item.getKey(), TransferObject.toMap(item));
      }
    } else {
      throw wrongParameterCountError();
    }
  }

  @Override
  protected void executePost(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  protected void executePut(AppContext appContext, Connection conn)
      throws SQLException, StatusException, ErrorCodeException {
    throw methodNotAllowedError();
  }
}
