/*
 * Reads, saves and deletes one organization's SMS provider settings through the injected
 * InheritableConfigManager and request connection, keyed by ConfigName.SMS_PROVIDER_CONFIG. Saving
 * first names each null credential or sender field on the object and then passes it to
 * updateOrgConfig. The sender lookup reuses getConfig. A one-time import copies server option
 * values into the default organization through the same save path.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Service for access the database table for the {@link SmsProvConfig}
 * configuration in each organization.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SmsProvConfigService {
  @Injectable private AppContext settingsProvider;
  @Injectable private Connection connection;
  @Injectable private InheritableConfigManager dataAccess;
  
  private final SmsProvConfigFactory getSmsConfigDao() {
    return (SmsProvConfigFactory) InheritableConfigManager.getRepository(SmsProvConfig.class);
  }
  
  public SmsProvConfig getConfig(@NotNull Long orgId) 
      throws SQLException, StatusException {
    return (SmsProvConfig) dataAccess.getConfig(orgId, ConfigName.SMS_PROVIDER_CONFIG, connection);
  }
  
  public void saveConfig(@NotNull SmsProvConfig config, @NotNull Long orgId)
      throws ErrorCodeException, SQLException, StatusException {
    // Each of the four fields that is null is named to the config through addUpdateNullAttributes,
    // one call per field, before the object reaches updateOrgConfig.
    if (config.getWebSmsAccessToken() == null) {
      config.addUpdateNullAttributes(new String[]{"webSmsAccessToken"});
    }
    if (config.getNexmoApiKey() == null) {
      config.addUpdateNullAttributes(new String[]{"nexmoApiKey"});
    }
    if (config.getNexmoReqSigSecret() == null) {
      config.addUpdateNullAttributes(new String[]{"nexmoReqSigSecret"});
    }
    if (config.getSenderNameOrNmbr() == null) {
      config.addUpdateNullAttributes(new String[]{"senderNameOrNmbr"});
    }
    dataAccess.updateOrgConfig(orgId, ConfigName.SMS_PROVIDER_CONFIG,config, connection);
  }
  
  public String getDefaultSender(@NotNull Long orgId) {
    try {
      // Any failure here is logged and yields null, including a null config, which throws on the
      // next line and is caught. Callers cannot tell that case from an unset sender.
      SmsProvConfig orgProv = getConfig(orgId);
      if (orgProv.getSenderNameOrNmbr() == null)
        return null;
      else
        return orgProv.getSenderNameOrNmbr();
    } catch(Exception e) {
      Logger.logException(e, "Can't get SMS Provider Config to read default sender");
      return null;
    }
  }
  
  /**
   * Deletes the SMS provider config of the organization.
   * @param orgId
   * @return The result of the delete operation.
   * @throws StatusException 
   * @throws SQLException 
   */
  public long countConfigs(@NotNull Long orgId) 
      throws StatusException, SQLException  {
    // Returns the count reported by deleteConfig for this organization's SMS provider entry.
    return dataAccess.deleteConfig(orgId, ConfigName.SMS_PROVIDER_CONFIG, connection);
  }
  
  @SuppressWarnings("deprecation")
  public void importSmsSettingsFromProperties()
  throws SQLException, StatusException, ErrorCodeException {
    // countAll takes no orgId, so the import runs only while the table is empty. Once any row
    // exists, later calls return at once.
    long existing = getSmsConfigDao().countAll(connection);
    if (existing > 0) {
      return;
    }
    Long orgId = settingsProvider.getDefaultOrgId(connection);
    ServerOptions options = settingsProvider.getServerOptions();
    Logger.logInfo("Importing SMS Provider Settings from the properties to the DB.");
    SmsProvConfig config = new SmsProvConfig();
    config.setOrgId(orgId);
    config.setWebSmsAccessToken(options.getWebSmsAccessToken());
    config.setNexmoApiKey(options.getNexmoApiKey());
    config.setNexmoReqSigSecret(options.getNexmoReqSigSecret());
    // Options with no value stay null and are then named as null attributes by saveConfig.
    config.setSenderNameOrNmbr(options.getSmsSender());
    // Save for the default org now:
    saveConfig(config, orgId);
  }
}
