package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

@ComponentScope(
	module = AppModule.IDSERVER,
	scope = ScopeType.REQUEST
)

public class ContactDirConfigService2 {
  
  @Inject
  private GenericDao configDao;
  @Inject
  private Connection connection;

  public ContactFlagTO getContactDirConfig(@NotNull Long orgId) throws SQLException, ServiceException {
    Objects.requireNonNull(orgId, "ContactDirConfigService: Can not getContactDirConfig: orgId is null");

    Map<String, Object> map = this.configDao.getConfig(orgId, IdpConfigType.CONTACT_DIR_CONFIG, this.connection);
    return CollectionConverter.fromMap(map, new ContactFlagTO());
  }


  public void updateConfig(@NotNull ContactDirConfig config) throws ServiceException {
    Objects.requireNonNull(config, "ContactDirConfigService: Can not updateConfig: config is null");
    if (config.getOrgId() == null) {
      throw new ServiceException("ContactDirConfigService: Can not updateConfig: orgId is null");
    } else {
      try {
        this.configDao.updateOrgConfig(config.getOrgId(), IdpConfigType.CONTACT_DIR_CONFIG, config, this.connection);
      } catch (SQLException | ApiException e) {
        throw new ServiceException("Could not update ContactDirConfig", e);
      }
    }
  }

  public long deleteConfigsForOrg(@NotNull Long orgId) throws SQLException, ServiceException {
    Objects.requireNonNull(orgId, "ContactDirConfigService: Can not deleteObjectsForOrg: orgId is null");
    return this.configDao.deleteConfig(orgId, IdpConfigType.CONTACT_DIR_CONFIG, this.connection);
  }


}
