/*
 * Serves each organisation's workflow configuration: loadConfig builds it from the stored
 * WorkflowConf row merged with the org's WorkflowSettings name/value rows, applies licence and
 * server overrides, and caches an immutable copy in a static cache keyed by org id that all
 * request-scoped instances share. Every read through getWorkflowConfig verifies that copy's
 * property hashes, while getConfig and loadRawWorkflowConfig go past the cache. Writes go through
 * InheritableConfigManager and then drop the cached entries of the org and its tenants, so the
 * next read rebuilds them. Static helpers resolve portfolio-level overrides, and the other readers
 * turn single flags or settings into booleans.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secsignid.service.signatureportal.util.ImmutableWorkflowConf;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

/**
 * This class is the service class which can be used to get information and store information of workflow configuration
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowConfigService2
{
  @Injectable
  private AppContext appContext;

  @Injectable
  private Connection connection;

  @Injectable
  private RemoteSigProvService2 signatureProviderService;

  @Injectable
  private SoftSignUnitService sealService;

  @Injectable
  private InheritableConfigManager daoFactory;

  @Injectable
  private ScheduleToggler workflowConfigRemover;

  /**
   * Static, so one cache is shared by all request-scoped instances; it holds the immutable copies
   * that loadConfig returns, keyed by org id.
   */
  private static LongKeyedCache<WorkflowConf> workflowConfigCache = new LongKeyedCache<>();

  private final void invalidateCache(@NotNull Long orgId)
  {
    // The cache key is the org id
    for (Long oId : OrgTenantUtils.getOrgAndTenantIds(orgId))
    {
      workflowConfigCache.remove2(oId);
    }
  }

  @NotNull
  public static WorkflowConfDao2 getWorkflowConfigDao()
  {
    return (WorkflowConfDao2) InheritableConfigManager.getRepository(WorkflowConf.class);
  }

  @NotNull
  public static WorkflowSettingsDefaults getWorkflowSettingsDao()
  {
    return (WorkflowSettingsDefaults) InheritableConfigManager.getRepository(WorkflowSettings.class);
  }

  @NotNull
  public WorkflowConf getWorkflowConfig(@NotNull Long orgId)
  {
    // The hash check in validateConfig runs on every call, on cache hits as well as on freshly
    // loaded entries.
    return validateConfig(workflowConfigCache.getOrCompute(orgId, key -> loadConfig(orgId)));
  }

  /** Same as {@link #isSameSignerForbidden(Long, int)}. */
  public boolean isDoubleSignCheckEnabled(@NotNull Long orgId, int signatureType)
  {
    return isSameSignerForbidden(orgId, signatureType);
  }

  /**
   * The cached workflow config of the org, as getWorkflowConfig.
   */
  @NotNull
  public WorkflowConf getConf(@NotNull Long orgId)
  {
    return getWorkflowConfig(orgId);
  }

  /**
   * The workflow config of the org built afresh from the database, past the cache, and checked as
   * getWorkflowConfig checks it.
   */
  @NotNull
  public WorkflowConf getConfig(@NotNull Long orgId) throws SQLException, StatusException
  {
    return validateConfig(buildWorkflowConfig(orgId));
  }

  @NotNull
  public WorkflowConf getWorkflowConf(@NotNull Long orgId)
  {
    return getWorkflowConfig(orgId);
  }

  @NotNull
  private final WorkflowConf validateConfig(@NotNull WorkflowConf conf)
  {
    // Only immutable copies carry property hashes; a mutable WorkflowConf, such as one from
    // getConfig, is returned unchecked.
    if (conf instanceof ImmutableWorkflowConf)
    {
      try
      {
        ImmutableWorkflowConf.verifyPropertyHashes((ImmutableWorkflowConf) conf);
      }
      catch (ErrorCodeException e)
      {
        // Wrapped because getWorkflowConfig and its callers declare no checked exceptions;
        // WorkflowConfigException passes out of them unchecked.
        throw new WorkflowConfigException(e.getMessage(), e);
      }
    }

    return conf;
  }

  @NotNull
  private final WorkflowConf loadConfig(@NotNull Long orgId)
  {
    WorkflowConf conf;
    try
    {
      // The manager decides which org's data to build from and passes it in the wrapper, so the
      // org id used by buildWorkflowConfig may differ from the requested one.
      conf = daoFactory.getConfig(orgId, ConfigName.WORKFLOW_CONFIG, (OrgIdWrapper oid) -> {
        try
        {
          return buildWorkflowConfig(oid.getOrgId());
        }
        catch (StatusException | SQLException ex)
        {
          throw new WorkflowConfigException(ex.getMessage(), ex);
        }
      }, connection);
    }
    catch (SQLException | StatusException e)
    {
      throw new WorkflowConfigException("Cannot load config: " + e.getMessage(), e);
    }

    // The overrides below change only the loaded copy, before it is frozen and cached; the stored
    // rows keep their values, and the cached entry keeps these overrides until it is invalidated.
    if (!appContext.getLicenceConfig().isSealEnabled())
    {
      conf.setSealDocuments(Boolean.FALSE);
      conf.setSealProtocols(Boolean.FALSE);
    }

    // A missing or empty timestamp server URL turns off timestamping of both documents and
    // protocols.
    if (StringUtils.isNullOrEmpty(appContext.getServerOptions().getOversigTimeStampServerUrl()))
    {
      Logger.logVerbose("No timestamp server available. Will set timestamping to false in the config.");
      conf.setTimestampDocuments(Boolean.FALSE);
      conf.setTimestampProtocols(Boolean.FALSE);
    }

    // With qualified remote sealing licensed, signing is switched off only when the org has no
    // matching remote signature provider and also no active soft sign unit; either one alone keeps
    // the stored signing flags.
    if (appContext.getLicenceConfig().isQualifiedRemoteSealEnabled())
    {
      List sigProvList = null;

      try
      {
        sigProvList = signatureProviderService.listProvsForType(17, true, orgId);
      }
      catch (SQLException | StatusException | ErrorCodeException e)
      {
        throw new WorkflowConfigException("Cannot load sealing remote signature provider for org id '" + orgId + "' from database: " + e.getMessage(), e);
      }

      if (CollectionUtils.isNullOrEmpty(sigProvList))
      {
        List seals;
        try
        {
          seals = sealService.listActiveSoftSignUnitsOfUser(orgId);
        }
        catch (SQLException | StatusException | ErrorCodeException e)
        {
          throw new WorkflowConfigException("Cannot load seals: " + e.getMessage(), e);
        }

        if (seals.isEmpty())
        {
          Logger.logVerbose(
          "Neither a remote signature provider for digital seals nor a local softtoken digitial seal available. Will set signing documents and protocols to false in the config.");
          conf.setSignDocuments(Boolean.FALSE);
          conf.setSignProtocols(Boolean.FALSE);
        }
      }
    }

    // The frozen copy is what the cache keeps, so callers cannot change the shared entry.
    return ImmutableWorkflowConf.immutableCopy(conf);
  }
  
  @NotNull
  final WorkflowConf buildWorkflowConfig(@NotNull Long orgId) throws StatusException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot get workflow config for org. OrgId is null.");
    WorkflowConf conf = new WorkflowConf();
    conf.setOrgId(orgId);
    // Finds the org's configuration rows by example, with only the org id set on the pattern.
    List < WorkflowConf > confs = getWorkflowConfigDao().findByExample(conf, connection);
    // No stored row means the org gets a default config; more than one row is an error rather than
    // a silent pick.
    if (confs.isEmpty())
    {
      conf = WorkflowConfDao2.createDefaultConf(orgId);
    }
    else
    {
      if (confs.size() != 1)
      {
        throw new StatusException("Found " + confs.size() + " entries in database table WorkflowConf for orgid '" + orgId + "'. Must be exactly 1.");
      }
      conf = confs.get(0);
    }

    WorkflowSettings setting = new WorkflowSettings();
    setting.setOrgId(orgId);
    List < WorkflowSettings > settings = getWorkflowSettingsDao().findByExample(setting, connection);

    // Settings rows become a name-to-value map; if two rows share a name, the later row's value
    // wins.
    Map < String, String > params = settings.stream().collect(HashMap::new, (m, v) -> m.put(v.getName(), v.getValue()), HashMap::putAll);

    // Settings are put after the config's own properties, so a setting overrides a property of the
    // same name: property "a"="1" and setting "a"="2" yield "a"="2".
    Map < String, String > m = new HashMap<>();
    m.putAll(conf.getProperties());
    m.putAll(params);
    conf.setProperties(m);

    return conf;
  }

  public WorkflowConf loadRawWorkflowConfig(@NotNull Long orgId) throws SQLException, StatusException
  {
    return daoFactory.getConfig(orgId, ConfigName.WORKFLOW_CONFIG, (OrgIdWrapper oId) -> {
      try
      {
        WorkflowConf conf = buildWorkflowConfig(oId.getOrgId());
        // Clears the merged properties, so the raw config carries only the row's own fields; this
        // result is neither cached, validated nor given the licence overrides.
        conf.setProperties(new HashMap<String, String>());

        return conf;
      }
      catch (StatusException | SQLException ex)
      {
        throw new WorkflowConfigException(ex.getMessage(), ex);
      }
    }, connection);
  }

  public Map < String, String > getSettingsMap(@NotNull Long orgId)
  {
    // Returns the properties of the cached immutable copy, including settings merged over the
    // config's properties.
    return getWorkflowConfig(orgId).getProperties();
  }

  /** The settings of the org's cached workflow config by name, as {@link #getSettingsMap(Long)}. */
  public Map < String, String > getOrgAttributes(@NotNull Long orgId)
  {
    return getSettingsMap(orgId);
  }

  public String getSetting(@NotNull String settName, @NotNull Long orgId)
  {
    return getWorkflowConfig(orgId).getStringSetting(settName);
  }

  /** Same as {@link #saveWorkflowConfig(WorkflowConf, Long)}. */
  public void saveWorkflowConf(@NotNull WorkflowConf conf, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
  {
    saveWorkflowConfig(conf, orgId);
  }

  /** Same as {@link #setSetting(String, String, Long)}. */
  public void saveConfigValue(@NotNull String name, @Nullable String value, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
  {
    setSetting(name, value, orgId);
  }

  /**
   * Drops the cached config of the org and its tenants, so the next read loads the stored one.
   */
  public void reloadConfig(@NotNull Long orgId)
  {
    invalidateCache(orgId);
  }

  public void saveWorkflowConfig(@NotNull WorkflowConf conf, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
  {
    daoFactory.updateOrgConfig(orgId, ConfigName.WORKFLOW_CONFIG, conf, connection);
    // Invalidated after the write, so the next read rebuilds from the stored row and not from the
    // old cache entry.
    invalidateCache(orgId);
  }

  public void setSetting(@NotNull String name, @Nullable String value, @NotNull Long orgId) throws ErrorCodeException, SQLException, StatusException
  {
    // The manager calls the handler with the org or orgs to write for, and storeSetting runs once
    // per call; checked exceptions are wrapped so they can leave the lambda.
    daoFactory.updateConfig(orgId, ConfigName.WORKFLOW_CONFIG, (Handler<OrgIdWrapper>) (OrgIdWrapper o) -> {
      try
      {
        storeSetting(name, value, o.getOrgId());
      }
      catch (StatusException ex)
      {
        throw new WorkflowConfigException(ex.getMessage(), ex);
      }
    }, connection);
  }

  final void storeSetting(@NotNull String settingName, String value, @NotNull Long orgId) throws StatusException
  {
    Objects.requireNonNull(orgId, "Cannot update the workflow setting '" + settingName + "'. Org ID is null.");
    Objects.requireNonNull(settingName, "Cannot update the workflow setting. Setting name is null.");
    WorkflowSettings settings = new WorkflowSettings();
    settings.setOrgId(orgId);
    settings.setName(settingName);

    // A setting is replaced by deleting every row with the same org and name and inserting one new
    // row, so repeated writes leave one row per name.
    long removedCount = 0;
    try
    {
      // The delete pattern has only org id and name set, so it matches rows whatever their value.
      removedCount = getWorkflowSettingsDao().deleteByPattern(settings, connection);
    }
    catch (StatusException | SQLException ex)
    {
      throw new StatusException("Cannot delete existing entries in WorkflowSettings for '" + settingName + "'.", ex);
    }

    Logger.logVerbose("Deleted " + removedCount + " entries in WorkflowSettings to store a new entry for '" + settingName + "'.");
    // A fresh object for the insert, carrying the value and the modification time; a null value is
    // stored as given.
    settings = new WorkflowSettings();
    settings.setOrgId(orgId);
    settings.setName(settingName);
    settings.setValue(value);
    settings.setModifiedDate(new Date());
    try
    {
      getWorkflowSettingsDao().insert(settings, connection);
    }
    catch (BoException | StatusException | SQLException ex)
    {
      throw new StatusException("Cannot insert entry in WorkflowSettings for '" + settingName + "': " + ex.getMessage(), ex);
    }

    // Drops the cache only after the insert succeeded; if the delete or the insert fails, the
    // StatusException leaves before this line.
    invalidateCache(orgId);
  }

  public void deleteWorkflowConfig(@NotNull Long orgId) throws StatusException, SQLException
  {
    // Reads each config through the cache, for the org and each of its tenants, and hands it with
    // the connection to applyWorkflowConfSchedules.
    for (Long oId : OrgTenantUtils.getOrgAndTenantIds(orgId))
    {
      WorkflowConf config = getWorkflowConfig(oId);
      workflowConfigRemover.applyWorkflowConfSchedules(config, connection);
    }
  }

  /** Same as {@link #getWorkflowConfig(Long)}. */
  @NotNull
  public WorkflowConf findByOrg(@NotNull Long orgId)
  {
    return getWorkflowConfig(orgId);
  }

  /** Same as {@link #getWorkflowConfig(Long)}: the settings of the organisation. */
  @NotNull
  public WorkflowConf getById(@NotNull Long orgId)
  {
    return getWorkflowConfig(orgId);
  }

  /** Same as {@link #getSetting(String, Long)}. */
  public String getProperty(@NotNull String settName, @NotNull Long orgId)
  {
    return getSetting(settName, orgId);
  }

  /**
   * Deletes the stored workflow configuration of the org (not its workflow settings) and drops its cached config.
   *
   * @return the number of rows deleted
   */
  public long deleteByOrgId(@NotNull Long orgId) throws StatusException, SQLException
  {
    // The manager runs the delete with the config DAO supplier and an empty WorkflowConf pattern
    // for the org; the returned count is the manager's.
    long count = daoFactory.deleteEntity(orgId, ConfigName.WORKFLOW_CONFIG, WorkflowConfigService2::getWorkflowConfigDao, new WorkflowConf(), connection);
    invalidateCache(orgId);
    return count;
  }

  public long deleteAllConfig(@NotNull Long orgId) throws StatusException, SQLException
  {
    // Settings rows are deleted first and their count is dropped; the returned number is the
    // config row count from deleteByOrgId, which also invalidates the cache.
    daoFactory.deleteEntity(orgId, ConfigName.WORKFLOW_CONFIG, WorkflowConfigService2::getWorkflowSettingsDao, new WorkflowSettings(), connection);
    return deleteByOrgId(orgId);
  }

  /**
   * Checks whether signing documents is activated or deactivated. This can be overridden at workflow portfolio level.
   * This gives the correct value.
   * 
   * @param presetConf
   *          The workflow configuration.
   * @param portfolio
   *          The workflow portfolio.
   * @return True if signing is allowed.
   */
  public static boolean isSigningAllowed(WorkflowConf presetConf, WorkflPortfolio portfolio)
  {
    // A missing config or portfolio gives false before any override is read.
    if (presetConf == null || portfolio == null)
      return false;

    // A value set on the portfolio wins; otherwise the config's value counts only if it is exactly
    // TRUE, so null or FALSE give false.
    if (portfolio.getInformWlfStrtAtEnd() != null)
    {
      return portfolio.getInformWlfStrtAtEnd();
    }

    return SoapRequestUtils.isExactlyTrue(presetConf.getInformWlfStrtAtEnd());
  }

  /**
   * Checks whether signing protocols is activate or deactivated. This can be overridden at workflow portfolio level.
   * This gives the correct value.
   * 
   * @param presetConf
   *          The workflow configuration.
   * @param portfolio
   *          The workflow portfolio.
   * @return True if signing is allowed.
   */
  public static boolean isProtocolsAllowed(WorkflowConf presetConf, WorkflPortfolio portfolio)
  {
    if (presetConf == null || portfolio == null)
      return false;

    // Same rule as isSigningAllowed: a non-null portfolio value wins, else only an exact TRUE in
    // the config gives true.
    if (portfolio.getSealProtclAtEnd() != null)
    {
      return portfolio.getSealProtclAtEnd();
    }

    return SoapRequestUtils.isExactlyTrue(presetConf.getSealProtocolsAtEnd());
  }

  public boolean isSameSignerForbidden(@NotNull Long orgId, int actionType)
  {
    WorkflowConf conf = getWorkflowConfig(orgId);

    // Each known action type number selects one flag name, for example 5 reads
    // "forbidsamesigner_seal"; the flags come from the cached config.
    switch (actionType)
    {
      case 1 :
        return conf.isFlagSet("forbidsamesigner_viewcheck");

      case 2 :
        return conf.isFlagSet("forbidsamesigner_simplesig");

      case 3 :
        return conf.isFlagSet("forbidsamesigner_advsig");

      case 4 :
        return conf.isFlagSet("forbidsamesigner_qualsig");

      case 5 :
        return conf.isFlagSet("forbidsamesigner_seal");

      case 8 :
        return conf.isFlagSet("forbidsamesigner_remote_advsig");

      case 9 :
        return conf.isFlagSet("forbidsamesigner_remote_qualsig");

      case 17 :
        return conf.isFlagSet("forbidsamesigner_remote_seal");

      case 21 :
        return conf.isFlagSet("forbidsamesigner_secsigner");

      case 24 :
        return conf.isFlagSet("forbidsamesigner_initials");

      // An unknown type is logged and treated as not forbidden, so new types allow the same signer
      // until a case is added.
      default:
        Logger.logVerbose("Unknown workflow action type " + actionType);
        return false;
    }
  }

  public boolean isAnySameSignerForbidden(@NotNull Long orgId)
  {
    WorkflowConf conf = getWorkflowConfig(orgId);

    // Returns true at the first key of the longDefaults map whose flag is set in the org's config;
    // with none set, or an empty map, the result is false.
    for (String key : WorkflowSettingsDefaults.longDefaults.keySet())
    {
      if (conf.isFlagSet(key))
      {
        return true;
      }
    }

    return false;
  }

  public boolean isCheckPermissionsOnWfStart(@NotNull Long orgId)
  {
    String result = getSetting("check_permissions_on_wf_start", orgId);
    // A null or empty setting is false; otherwise Boolean.parseBoolean ignores case, so "TRUE"
    // gives true and "yes" gives false.
    if (StringUtils.isNotNullOrEmpty(result))
      return Boolean.parseBoolean(result);

    return false;
  }

  public boolean isCheckPermissions(@NotNull Long orgId)
  {
    String result = getSetting("check_permissions", orgId);
    // Same parsing as isCheckPermissionsOnWfStart, for the "check_permissions" setting.
    if (StringUtils.isNotNullOrEmpty(result))
      return Boolean.parseBoolean(result);

    return false;
  }

  /**
   * Carries SQL and status exceptions out of lambdas and out of methods that declare none; callers
   * of the cached readers see it instead of the checked cause.
   */
  static class WorkflowConfigException extends SeltaToStateException
  {
    private static final long serialVersionUID = 2851807669927698927L;

    public WorkflowConfigException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }
}
