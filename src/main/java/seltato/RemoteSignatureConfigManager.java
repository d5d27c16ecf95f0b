package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

@ModuleScope(module = PortalModule.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST)
public class RemoteSignatureConfigManager {

  @Inject
  private Connection connection;
  @Inject
  private WorkflowConfigService2 signatureService;
  @Inject
  private InheritableConfigManager configService;

  public void saveConfig(final @NotNull WorkflowConf configToSave, final @NotNull Long assertedLevelId)
      throws ApiException, SQLException, ServiceException {
    configService.updateOrgConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, configToSave, connection);
  }

  public void updateCredentials(final @NotNull String externalSystemId, final String password, final @NotNull Long assertedLevelId)
      throws ApiException, SQLException, ServiceException {
    // The lambda cannot throw a checked exception, so a ServiceException is rethrown wrapped in
    // SeltaToStateException with its cause.
    configService.updateConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, orgIdWrapper -> {
      try {
        signatureService.storeSetting(externalSystemId, password, orgIdWrapper.getOrgId());
      } catch (ServiceException exception) {
        throw new SeltaToStateException(exception.getMessage(), exception);
      }
    }, connection);

  }

  public void clearIdentityState(final @NotNull Long assertedLevelId) throws ServiceException, SQLException, ApiException {
    // Deletes through the signature service directly instead of through the inheritable config
    // manager used by the other methods.
    signatureService.deleteWorkflowConfig(assertedLevelId);
  }

  public WorkflowConf loadConfig(final @NotNull Long assertedLevelId) throws SQLException, ServiceException {
    // Checked exceptions from building the config are wrapped in SeltaToStateException, because
    // the lambda cannot throw them.
    return configService.getConfig(assertedLevelId, ConfigName.REMOTE_SIG_SIGNATURE_CONFIG, orgIdWrapper -> {
      try {
        return signatureService.buildWorkflowConfig(orgIdWrapper.getOrgId());
      } catch (ServiceException | SQLException exception) {
        throw new SeltaToStateException(exception.getMessage(), exception);
      }

    }, connection);
  }

}
