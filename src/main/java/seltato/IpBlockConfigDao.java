package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IpBlockConfig;

/**
 * Database access to the rate limit configuration.
 *
 */
public class IpBlockConfigDao extends BusinessLogic<IpBlockConfig>
{
  /**
   * Create default IP block config with reasonable values.
   * @param orgId   organization ID, must NOT be null
   * @return        IP block config object filled with presets
   */
  public static IpBlockConfig createDefaultConfig(@NotNull Long orgId)
  {
    // Fails with NullPointerException rather than returning a config without an organization.
    Objects.requireNonNull(orgId, "Can't create default IpBlockConfig because the orgid is null");

    IpBlockConfig config = new IpBlockConfig();
    config.setOrgId(orgId);
    // Blocking starts disabled. When enabled, 100 requests per 60000 ms (one minute) are allowed,
    // and a block lasts 60000 ms.
    config.setEnabled(Boolean.FALSE);
    config.setMaxRequests(100);
    config.setTimeWindowMs(60000);      // 1 minute
    config.setBlockTimeMs(60000);
    // 300000 ms is five minutes, for both inactive expiry and the cleanup period.
    config.setInactiveExpiryMs(300000);
    config.setCleanupPeriodMs(300000);
    config.setAlwaysAllowLocal(Boolean.TRUE);
    config.setBlockNotAllowed(Boolean.FALSE);
    return config;
  }
  public IpBlockConfigDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected IpBlockConfig newBo()
  {
    return new IpBlockConfig();
  }
}
