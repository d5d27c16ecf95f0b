/*
 * Serves the dashboard page, which needs no backend data. GET does nothing, and POST and PUT just
 * run GET, so every request ends up rendering the same template. The template is the user search
 * dialog, both SecSign ID creation dialogs and the dashboard body, appended in that order.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class DashboardResource extends RestRequestHandler {
  
  @Override
  protected void executeGet(AppContext appContext, Connection connection) {
    // Dashboard GET does not retrieve data from the backend
  }

  @Override
  protected void executePost(AppContext appContext, Connection connection) {
    this.executeGet(appContext, connection);
  }

  @Override
  protected void executePut(AppContext appContext, Connection connection) {
    this.executeGet(appContext, connection);
  }

  @Override
  public StringBuilder getTemplateBuilder() {
    StringBuilder builder = new StringBuilder();
    builder.append(loadTemplate("pattern/pattern_dialog_searchuser.html"));
    builder.append(loadTemplate("pattern/pattern_secsignid_create_admin_secsignid.html"));
    builder.append(loadTemplate("pattern/pattern_secsignid_create_secsignid.html"));
    builder.append(loadTemplate("pattern/pattern_dashboard.html"));
    return builder;
  }

  @Override
  protected Set<Integer> getAllowedMethods() {
    // Only the read-only method set is accepted.
    return readOnlyMethods;
  }
}
