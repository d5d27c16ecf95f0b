package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads, changes and removes the configuration of an organization by its config name; a read
 * config is handed out as the map of its attributes.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class GenericDao {

  @Injectable
  private InheritableConfigManager configManager;

  /**
   * @return the attributes of the organization's config (inherited or default where it has none of
   *         its own); empty when there is none at all
   */
  public Map<String, Object> getConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn)
      throws SQLException, StatusException {
    Entity config = configManager.getConfig(orgId, configName, conn);
    // An empty map rather than null when there is no config, so callers can read attributes
    // without a null check.
    return null == config ? new HashMap<>() : BusinessLogic.boToMap(config);
  }

  public <T extends Entity> void updateOrgConfig(@NotNull Long orgId, @NotNull ConfigName configName, @NotNull T config,
      Connection conn) throws ErrorCodeException, SQLException, StatusException {
    // Works on the caller's connection. This class neither opens nor closes connections.
    configManager.updateOrgConfig(orgId, configName, config, conn);
  }

  /**
   * @return the number of removed config rows
   */
  public long deleteConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection conn)
      throws StatusException, SQLException {
    // Returns 0 when the organisation had no such config.
    return configManager.deleteConfig(orgId, configName, conn);
  }
}
