/*
 * Reads and updates an organisation's deletion settings, which are stored as workflow
 * configuration values. GET and POST both need the permission to delete SecSign IDs and the
 * permission to delete generic user groups. If either is missing, a StatusException with the same
 * code is thrown. Path parameters are rejected and PUT is not allowed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

public class DeletionSettingsResource extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return adminMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection conn) throws SQLException, ErrorCodeException, StatusException {
    // check if the user is allowed to read the deletion settings
    // - the rights needed to delete the corresponding data are required for this
    if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (ProviderSupplier) appContext, conn)) {
      if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", (ProviderSupplier) appContext, conn)) {

        // The settings are addressed only as a whole, so any path parameter gives a
        // wrong-parameter-count error.
        if (isRedirectEnabled()) {
          throw wrongParameterCountError();
        } else {
          loadDeletionSettings();
        }

        return;
      }
    }

    throw new StatusException("Error while processing GET request: 80010030");
  }

  @Override
  protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException, StatusException, SQLException {
    if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", (ProviderSupplier) appContext, conn)) {
      if (AccessChecker.isAllowed("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup", (ProviderSupplier) appContext, conn)) {

        if (isRedirectEnabled()) {
          throw wrongParameterCountError();
        } else {
          Map<String, Object> requestData = getRequestData();
          WorkflowConfigService2 service = SecPkiSessionRegistry.getInstance().getWorkflowConfigService();

          // Only keys from the default deletion key list are written. Other request keys are
          // ignored, and keys absent from the request keep their stored value. Each value is
          // stored in its string form, e.g. Boolean true becomes "true".
          for (String key : WorkflowSettingsDefaults.getDeletionSettingKeys()) {
            if (requestData.containsKey(key)) {
              String value = requestData.get(key).toString();
              service.setSetting(key, value, getSessionOrgId());
              Logger.logInfo("Updating deletion setting " + key + " to " + value + " for org " + getSessionOrgId() + '.');
            }
          }
        }

        return;
      }
    }

    throw new StatusException("Error while processing POST request: 80010030");
  }

  @Override
  protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  private final void loadDeletionSettings() throws ErrorCodeException {
    WorkflowConf workflowconf = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(getSessionOrgId());
    Map<String, Object> resultMap = new HashMap<>();

    for (String key : WorkflowSettingsDefaults.getDeletionSettingKeys()) {
      resultMap.put(key, workflowconf.getSetting(key));
    }

    // The settings are nested under "deletionSettings" rather than replacing the result map.
    this.resultMap.put("deletionSettings", resultMap);
  }
}
