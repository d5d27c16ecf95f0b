/*
 * Reads and writes the remote-signature workflow configuration of an organisation level, always
 * under ConfigName.REMOTE_SIG_SIGNATURE_CONFIG and always on the one injected connection. Saving,
 * credential updates and loading go through the inheritable config manager. Updates and loads pass
 * it a callback that gets the org id wrapper and delegates to the workflow config service.
 * Clearing calls that service directly with the level id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class RemoteSignatureConfigManager {

  @Injectable
  private Connection connection;
  @Injectable
  private WorkflowConfigService2 signatureService;
  @Injectable
  private InheritableConfigManager configService;

  /**
   * Hands the whole config to the config manager as the org config of the given level. Both
   * arguments are marked not-null.
   */
  public void saveConfig(final @NotNull WorkflowConf configToSave, final @NotNull Long assertedLevelId)
      throws ErrorCodeException, SQLException, StatusException {
    configService.updateOrgConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, configToSave, connection);
  }

  /**
   * The password is not marked not-null and is passed on as given. The stored setting is keyed by
   * the external system id and the org id that the config manager supplies to the callback.
   */
  public void updateCredentials(final @NotNull String externalSystemId, final String password, final @NotNull Long assertedLevelId)
      throws ErrorCodeException, SQLException, StatusException {
    // The lambda cannot throw a checked exception, so a StatusException is rethrown wrapped in
    // SeltaToStateException with its cause.
    configService.updateConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, orgIdWrapper -> {
      try {
        signatureService.storeSetting(externalSystemId, password, orgIdWrapper.getOrgId());
      } catch (StatusException exception) {
        throw new SeltaToStateException(exception.getMessage(), exception);
      }
    }, connection);

  }

  /**
   * Goes straight to the workflow config service with the level id. The config manager is not
   * involved and nothing is resolved per org first.
   */
  public void clearIdentityState(final @NotNull Long assertedLevelId) throws StatusException, SQLException, ErrorCodeException {
    signatureService.deleteWorkflowConfig(assertedLevelId);
  }

  public WorkflowConf loadConfig(final @NotNull Long assertedLevelId) throws SQLException, StatusException {
    // Checked exceptions from building the config are wrapped in SeltaToStateException, because
    // the lambda cannot throw them.
    return configService.getConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, orgIdWrapper -> {
      try {
        return signatureService.buildWorkflowConfig(orgIdWrapper.getOrgId());
      } catch (StatusException | SQLException exception) {
        throw new SeltaToStateException(exception.getMessage(), exception);
      }

    }, connection);
  }

}
