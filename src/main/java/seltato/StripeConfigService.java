/*
 * Reads and writes an org's Stripe payment config through the injected InheritableConfigManager
 * under ConfigName.STRIPE_CONFIG. Reads go through getStripeConfig, which the aliases and the
 * enabled checks reuse; writes go through updateOrgConfig, either with a full config object or,
 * when deleting, with a fresh object whose chosen environment's attributes are marked null. The
 * live-environment flag decides whether the live or the test webhook key is in effect.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeConfig;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class StripeConfigService {
  
  @Injectable
  private Connection connection;
  @Injectable
  private InheritableConfigManager store;
  
  /**
   * Static access to the registered repository for StripeConfig, cast to StripeConfigDao2.
   */
  public static StripeConfigDao2 getStripeConfigBo() {
    return (StripeConfigDao2) InheritableConfigManager.getRepository(StripeConfig.class);
    }

  @Nullable
    public StripeConfig getStripeConfig(@NotNull Long orgId) throws StatusException, SQLException {
      return store.getConfig(orgId, ConfigName.STRIPE_CONFIG, connection);
    }
  
  public boolean isStripeEnabled(@NotNull Long orgId) throws StatusException, SQLException {
    StripeConfig stripe = getStripeConfig(orgId);
    // False both when the org has no config and when the flag is null or false.
    return stripe != null && Boolean.TRUE.equals(stripe.getUserContEnabled());
  }
  
  public void saveStripeConfig(@NotNull StripeConfig stripeConfig) throws StatusException, SQLException, ErrorCodeException {
      Objects.requireNonNull(stripeConfig, "Can't set Stripe Config because the BO is null");

      // The org id is checked here because the store call below is keyed by it.
      if (stripeConfig.getOrgId() == null) {
        throw new StatusException("Cannot update Stripe config for an orgid because orgid is null!");
      }

      store.updateOrgConfig(stripeConfig.getOrgId(), ConfigName.STRIPE_CONFIG, stripeConfig, connection);
    }
  
  public void deleteStripeConfig(@NotNull Long orgId, boolean live) throws SQLException, StatusException, ErrorCodeException {
      Objects.requireNonNull(orgId, "Cannot delete Stripe service config for an orgid because orgid is null!");

      StripeConfig currentConfig = getStripeConfig(orgId);

      // Deleting a config that is not there only logs and returns.
      if (currentConfig == null) {
        Logger.logVerbose("No need to delete the stripe config as there is none");
      } else {
        // Only the chosen environment's keys are nulled, and liveEnv is nulled too when it points
        // at that environment. Example: live=true with liveEnv true nulls liveEnv and both live
        // keys; live=true with liveEnv false nulls the live keys and leaves liveEnv false.
        Boolean liveEnv = currentConfig.getLiveEnv();
        StripeConfig toUpdate = new StripeConfig();
        if (live) {
          if (Boolean.TRUE.equals(liveEnv)) {
            toUpdate.nullAttributes("liveEnv", "stripeApiKeyLive", "webHookKeyLive");
          } else {
            toUpdate.nullAttributes("stripeApiKeyLive", "webHookKeyLive");
          }
        } else {
          if (Boolean.FALSE.equals(liveEnv)) {
            toUpdate.nullAttributes("liveEnv", "stripeApiKeyTest", "webHookKeyTest");
          } else {
            toUpdate.nullAttributes("stripeApiKeyTest", "webHookKeyTest");
          }
        }
        this.store.updateOrgConfig(orgId, ConfigName.STRIPE_CONFIG, toUpdate, connection);
      }
    }
  
  @Nullable
  public String getWebhookSecret(@NotNull Long orgId) {
      try {
        StripeConfig stripe = getStripeConfig(orgId);
        // No config or an unset environment flag yields null; read failures are logged and also
        // yield null, so callers cannot tell these cases apart.
        if (stripe == null || stripe.getLiveEnv() == null) {
          return null;
        } else if (stripe.getLiveEnv()) {
          return stripe.getWebHookKeyLive();
        } else {
          return stripe.getWebHookKeyTest();
        }
      } catch (StatusException | SQLException e) {
        Logger.logException(e,"Can't get Webhook Secret");
        return null;
      }
    }
  
  /**
   * Returns the long from the store's deleteConfig for the org's Stripe config; deleteByOrgId
   * delegates here.
   */
  public long getStripeConfigId(@NotNull Long orgId) throws StatusException, SQLException {
    return this.store.deleteConfig(orgId, ConfigName.STRIPE_CONFIG, connection);
    }

  // The callers of the registry's Stripe config access use these names.

  /** Deletes the Stripe config of the org; the number of deleted rows. */
  public long deleteByOrgId(@NotNull Long orgId) throws StatusException, SQLException {
    return getStripeConfigId(orgId);
  }

  /** The same as {@link #getStripeConfig(Long)}. */
  @Nullable
  public StripeConfig findByOrgId(@NotNull Long orgId) throws StatusException, SQLException {
    return getStripeConfig(orgId);
  }

  /** The same as {@link #getStripeConfig(Long)}. */
  @Nullable
  public StripeConfig getConfig(@NotNull Long orgId) throws StatusException, SQLException {
    return getStripeConfig(orgId);
  }

  /** The same as {@link #saveStripeConfig(StripeConfig)}. */
  public void saveConfig(@NotNull StripeConfig stripeConfig) throws StatusException, SQLException, ErrorCodeException {
    saveStripeConfig(stripeConfig);
  }

  /** Whether the org lets its users buy contingents: Stripe payment of user contingents is enabled for it. */
  public boolean isContingentPurchaseAllowed(@NotNull Long orgId) throws StatusException, SQLException {
    return isStripeEnabled(orgId);
  }

  /** Whether payments of user contingents through Stripe are enabled for the org. */
  public boolean isUserContingentEnabled(@NotNull Long orgId) throws StatusException, SQLException {
    return isStripeEnabled(orgId);
  }

  /**
   * Switches the org between the live and the test environment of Stripe; a config is created
   * when the org has none.
   */
  public void setLiveEnv(@NotNull Long orgId, boolean live) throws StatusException, SQLException, ErrorCodeException {
    StripeConfig config = getStripeConfig(orgId);
    if (config == null) {
      config = new StripeConfig();
      // A new config gets the org id set, otherwise saveStripeConfig would throw StatusException
      // for the null org id.
      config.setOrgId(orgId);
    }
    // Only the flag is changed on the loaded config; the whole object is then saved.
    config.setLiveEnv(live);
    saveStripeConfig(config);
  }
}
