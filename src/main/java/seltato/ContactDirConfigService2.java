/*
 * Reads, writes and deletes one organization's contact-directory configuration through the
 * injected generic DAO, with every call using the CONTACT_DIR_CONFIG config name and the injected
 * request connection. A read turns the stored key-value map into a ContactFlagTO, and find simply
 * delegates to that read. Update failures from the DAO come back to the caller as StatusException,
 * with the cause kept.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)

public class ContactDirConfigService2 {
  
  @Injectable
  private GenericDao configDao;
  @Injectable
  private Connection connection;

  public ContactFlagTO getContactDirConfig(@NotNull Long orgId) throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "ContactDirConfigService: Can not getContactDirConfig: orgId is null");

    Map<String, Object> map = this.configDao.getConfig(orgId, ConfigName.CONTACT_DIR_CONFIG, this.connection);
    return TransferObject.fromMap(map, new ContactFlagTO());
  }

  /** Same as {@link #getContactDirConfig(Long)}. */
  public ContactFlagTO find(@NotNull Long orgId) throws SQLException, StatusException {
    return getContactDirConfig(orgId);
  }

  /**
   * A null config fails with NullPointerException, but a config without an orgId fails with
   * StatusException before the DAO is called.
   */
  public void updateConfig(@NotNull ContactDirConfig config) throws StatusException {
    Objects.requireNonNull(config, "ContactDirConfigService: Can not updateConfig: config is null");
    if (config.getOrgId() == null) {
      throw new StatusException("ContactDirConfigService: Can not updateConfig: orgId is null");
    } else {
      try {
        this.configDao.updateOrgConfig(config.getOrgId(), ConfigName.CONTACT_DIR_CONFIG, config, this.connection);
      } catch (SQLException | ErrorCodeException e) {
        throw new StatusException("Could not update ContactDirConfig", e);
      }
    }
  }

  /**
   * The orgId is checked before the DAO runs, and the DAO's long result is returned as is.
   */
  public long deleteConfigsForOrg(@NotNull Long orgId) throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "ContactDirConfigService: Can not deleteObjectsForOrg: orgId is null");
    return this.configDao.deleteConfig(orgId, ConfigName.CONTACT_DIR_CONFIG, this.connection);
  }


}
