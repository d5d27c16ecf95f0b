/*
 * Caches each org's workflow protocol config in a static cache keyed by org id, shared by all
 * request-scoped instances and loaded through InheritableConfigManager on a miss. Saving or
 * deleting the config writes through the manager and then drops the cached entries of the org and
 * its tenants, so the next getProtocolConfig call reloads from the database.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflProtConf;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowProtocolConfigService2
{
  @Injectable
  private Connection connection;

  @Injectable
  private InheritableConfigManager daoFactory;

  private static LongKeyedCache<WorkflProtConf> protocolConfigCache = new LongKeyedCache<>();

  private final void invalidateCache(@NotNull Long orgId)
  {
    // The cache key is the org id
    for (Long oId : OrgTenantUtils.getOrgAndTenantIds(orgId))
    {
      // Removes the org and each of its tenants, since a tenant's entry may hold values inherited
      // from the org.
      protocolConfigCache.remove2(oId);
    }
  }

  public static ProtocolConfigDao getWorkflProtConfDao()
  {
    return (ProtocolConfigDao) InheritableConfigManager.getRepository(WorkflProtConf.class);
  }

  @NotNull
  public WorkflProtConf getProtocolConfig(@NotNull Long orgId) throws ErrorCodeException
  {
    // Load failures are wrapped in WorkflowProtocolConfigException so they can leave the cache's
    // compute lambda; the loaded object is cached as returned, not copied.
    return protocolConfigCache.getOrCompute(orgId, key -> {
      try
      {
        return (WorkflProtConf) daoFactory.getConfig(orgId, ConfigName.WORKFLOW_PROTOCOL_CONFIG, connection);
      }
      catch (SQLException | StatusException e)
      {
        throw new WorkflowProtocolConfigException("Cannot load workflow protocol config: " + e.getMessage(), e);
      }
    });
  }

  /** Same as {@link #getProtocolConfig(Long)}. */
  @NotNull
  public WorkflProtConf findProtConf(@NotNull Long orgId) throws ErrorCodeException
  {
    return getProtocolConfig(orgId);
  }

  public void saveProtocolConfig(@NotNull WorkflProtConf config, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
  {
    daoFactory.updateOrgConfig(orgId, ConfigName.WORKFLOW_PROTOCOL_CONFIG, config, connection);
    // Invalidated after the write so the next read loads the stored values.
    invalidateCache(orgId);
  }

  public long deleteProtocolConfig(@NotNull Long orgId) throws StatusException, SQLException
  {
    long deleted = daoFactory.deleteConfig(orgId, ConfigName.WORKFLOW_PROTOCOL_CONFIG, connection);
    invalidateCache(orgId);
    return deleted;
  }

  /**
   * Unchecked carrier for SQL and status exceptions raised while the cache computes an entry.
   */
  static class WorkflowProtocolConfigException extends SeltaToStateException
  {
    private static final long serialVersionUID = 1235843603621127681L;

    public WorkflowProtocolConfigException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }
}
