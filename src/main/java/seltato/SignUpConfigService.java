package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserGroup;

/**
 * Service for accessing the {@link SignUpConf} database table and its associated
 * {@link SignUpItem}.
 * 
 * <b>IMPORTANT NOTE</b> The <code>listConfigs()</code> method is not returning all
 * available SignUp configs but only the ones that are visible in the 
 * provided OrgId. Please check if that's what you want to do when you
 * plan to use it.
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SignUpConfigService {
  
  /**
   * Unchecked so it can be thrown from the loader lambdas passed to InheritableConfigManager.
   * Those lambdas wrap SQLException and StatusException in it.
   */
  private static class SignUpConfigException extends SeltaToRuntimeException {
    private static final long serialVersionUID = -1669629094287228668L;

    public SignUpConfigException(String msg) {
      super(msg);
    }
    
    public SignUpConfigException(String msg, Throwable th) {
      super(msg, th);
    }
  }
  
  @Injectable private Connection connection;
  @Injectable private InheritableConfigManager dataAccess;
  
  /**
   * Builds an unsaved config and never sets an ID. A caller that stores it must upsert it first
   * and then save its items under the assigned ID.
   */
  @NotNull
  public static SignUpConf createDefaultConfig(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot create default signup config object. OrgId is null.");
    SignUpConf def = new SignUpConf();
    def.setOrgId(orgId);
    def.setName("Default");
    // A public signup path of 0 means public signup is inactive. saveConfigInternal deactivates
    // other configs only for non-zero values.
    def.setPubSignUpPath(0L);
    def.setEnableIdReuse(false);
    def.setEnableDiffMail(true);
    def.setLanguageCode("de");
    // Empty CSVs mean no user groups and no login type restriction: getUserGroupIds returns an
    // empty set and isVisibleToLoginType returns true.
    def.setUserGroupIds("");
    def.setLoginTypeIds("");
    def.setModifiedBy(0L);
    // Counted in hours. getExpiredInvites multiplies by 3,600,000, so 12 becomes 43,200,000 ms.
    def.setInviteDuration(12L); // 12h duration by default
    def.setSignUpItems(SignUpItemDao.defaultSignUpItems());
    return def;
  }

  /** 
   * Represent the SignUpConf#usecase parameter as string. An unknown usecase is represented as "none". 
   * @param usecase The usecase value.
   * @return A usecase_name fitting to this value
   * */
  public static String toUsecaseName(int usecase) {
    // Only 0 and 1 round-trip with parseUsecase. The "none" returned for any other value is
    // rejected there.
    switch (usecase) {
      case 0:
        return "loginsignup";
      case 1:
        return "extspusr";
      default:
        return "none";
    }
  }
  
  public static int parseUsecase(String usecaseName){
    // A null name makes the String switch throw NullPointerException before the default branch is
    // reached.
    switch (usecaseName){
      case "loginsignup":
        return 0;
      case "extspusr":
        return 1;
      default:
        throw new SignUpConfigException(
            "The provided SignUp usecase string doesn't correspond to any know usecase!");
    }
  }
  
  /**
   * Checks whether the signup config is visible for the given login type.<br><br>
   * 
   * A signup config is visible if: <ul>
   * <li>It defines no login type IDs.</li>
   * <li>One of its login types is enabled.</li>
   * <li>The login type string matches.</li>
   * </ul>
   * 
   * @param conf The signup config to check.
   * @param loginTypeString The login type to match.
   * @return <code>true</code> if visible, else <code>false</code>
   * @see LoginType#isEnabled(int)
   * @see StringUtils#matchesLoginType(String)
   */
  public static boolean isVisibleToLoginType(SignUpConf conf, String loginTypeString) {
    // A null or empty list makes the config visible. Otherwise any enabled listed type makes it
    // visible, and only when none is enabled does the login type string decide.
    String loginTypeIds = conf.getLoginTypeIds();
    if (loginTypeIds != null && !loginTypeIds.isEmpty()) {
      // Entries are trimmed, so "1, 2" works. An empty or non-numeric entry, as in "1,,2", makes
      // Integer.valueOf throw NumberFormatException.
      for (String loginTypeId : loginTypeIds.split(",")) {
        if (loginTypeId != null
            && LoginType.isEnabled(Integer.valueOf(loginTypeId.trim()))) {
          // A visible login type matches
          return true;
        }
      }
      return StringUtils.matchesLoginType(loginTypeString);
    }
    return true;
  }
  
  private static SignUpConfDao2 getSignUpConfDao() {
    // The repository registered for SignUpConf must be a SignUpConfDao2, or this cast throws
    // ClassCastException.
    return (SignUpConfDao2) InheritableConfigManager.getRepository(SignUpConf.class);
  }

  public static List<SignUpConf> loadDefaultConfigs(
      @NotNull Long orgId, Connection connection)  throws SQLException {
    // Use case 1 is loaded first and use case 0 second. Each call may insert a default config, and
    // the returned list is fixed-size.
    return Arrays.asList(
        loadOrCreateConfig(orgId, 1, connection),
        loadOrCreateConfig(orgId, 0, connection));
  }
  
  /**
   * Load the first suitable signup config or create it, if no config could
   * be found for the use case and the orgId combination.
   * @param orgId The organization for which to load or create the signup config.
   * @param usecase The use case for which the signup config are loaded or created
   * @param connection The current connection
   * @return The SignUp config. Never null.
   * @throws SQLException If a non-recoverable SQL error occurred.
   */
  public static SignUpConf loadOrCreateConfig(
      @NotNull Long orgId, int usecase, Connection connection) throws SQLException {
    // Load the configs with their items first:
    List<SignUpConf> conf = loadConfigsWithItems(usecase, orgId, connection);
    // Prefers the config named "Default", the name createDefaultConfig gives.
    if (!conf.isEmpty()) {
      // First try to load the config named 'Default':
      return conf.stream()
        .filter(c -> "Default".equals(c.getName())).findFirst()
        // If a default can't be found, take any
        .orElseGet(() -> CollectionUtils.first(conf));
    } else {
      return createAndSaveDefaultConfig(orgId, usecase, connection);
    }
  }
  
  @NotNull
  private static SignUpConf createAndSaveDefaultConfig(
      @NotNull Long orgId, int usecase, Connection connection) {
    // The config is inserted first because the items reference defaultConf.getId(), which is set
    // only by upsertBo.
    SignUpConf defaultConf = createDefaultConfig(orgId);
    defaultConf.setUsecase((long)usecase);
    try {
      // For the first time, just insert the default signup config.
      getSignUpConfDao().upsertBo(defaultConf, connection);
    } catch (StatusException | BoException | SQLException e) {
      throw new SignUpConfigException("Could not create default signup config: " + e.getMessage(), e);
    }
    // The separate messages tell whether the config or its items failed.
    try {
      saveSignUpItems(defaultConf.getId(), defaultConf.getSignUpItems(), connection);
      return defaultConf;
    } catch (StatusException | BoException | SQLException e) {
      throw new SignUpConfigException("Could not create default signup config items: " + e.getMessage(), e);
    }
  }
  // Base logic for managing SignUp configs: --------------------------------------------------------------------
  
  public void deleteConfig(Long confId, @NotNull Long orgId) 
      throws SQLException, StatusException, ErrorCodeException {
    Objects.requireNonNull(orgId, "Can't delete a SignUp config preset because orgid is null");
    Objects.requireNonNull(confId,"Can't delete a SignUp config preset because the id is null");
    // Invites and items are deleted before the config they reference.
    BusinessLogicRegistry.getInstance(SignUpInviteDao.class).deleteInvitesForConfig(confId, orgId, connection);
    SignUpItem searchItem = new SignUpItem();
    searchItem.setSignUpConfId(confId);
    long deletedItems = BusinessLogicRegistry.getInstance(SignUpItemDao.class).deleteBoCount(searchItem, connection);
    Logger.logVerbose("Deleted " + deletedItems + " signup items for signup conf with ID '" + confId + "'.");
    dataAccess.deleteConfigById(confId, orgId, ConfigName.SIGNUP_CONFIG, connection);
  }

  /**
   * Loads the signup config for external users.
   * @param orgId The organization of the config.
   * @return The signup config.
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  public SignUpConf loadExternalConfig(@NotNull Long orgId) 
      throws SQLException, StatusException, ErrorCodeException {
    // The loader uses the org from the wrapper, which need not be orgId. The first config of use
    // case 1 is returned, and a default is created if none exist.
    return CollectionUtils.first(dataAccess.getConfigList(orgId, ConfigName.SIGNUP_CONFIG, (wrapper) -> {
      try {
        // The defined technical key for external sign up: 
        return loadOrCreateConfigs(1, wrapper.getOrgId());
      } catch (SQLException | StatusException e) {
        throw new SignUpConfigException(
            "Cannot load signup config for external user: " + e.getMessage(), e);
      }
    }, connection));
  }

  /**
   * Same as {@link #loadLoginConfig(Long)}: the config that decides which fields form the user
   * name.
   */
  public SignUpConf getSignUpConfig(@NotNull Long orgId)
      throws SQLException, StatusException, ErrorCodeException {
    return loadLoginConfig(orgId);
  }

  /**
   * Loads the signup config for login and signup invitations.
   * @param orgId The organization of the config.
   * @return The signup config.
   * @throws StatusException
   * @throws SQLException
   * @throws ErrorCodeException
   */
  public SignUpConf loadLoginConfig(@NotNull Long orgId) 
      throws SQLException, StatusException, ErrorCodeException {
    // Works like loadExternalConfig, but for use case 0.
    return CollectionUtils.first(dataAccess.getConfigList(orgId, ConfigName.SIGNUP_CONFIG, (wrapper) -> {
      try {
        // The defined technical key for login and signup invitations: 
        return loadOrCreateConfigs(0, wrapper.getOrgId());
      } catch (SQLException | StatusException e) {
        throw new SignUpConfigException(
            "Cannot load signup config for login and signup invitations : " + e.getMessage(), e);
      }
    }, connection));
  }
  
  @NotNull
  public List<SignUpConf> listConfigs(int usecase, @NotNull Long orgId) 
      throws SQLException, StatusException, ErrorCodeException {
    final List<SignUpConf> configs = dataAccess.getConfigList(
        orgId, ConfigName.SIGNUP_CONFIG,
        (wrapper)
          -> {
            try {
              return loadOrCreateConfigs(usecase, wrapper.getOrgId());
            } catch (SQLException | StatusException e) {
              throw new SignUpConfigException(
                  "Cannot load signup config for external user: " + e.getMessage(), e);
            }
          }, 
        connection);
    
    // Only return those configs that are visible for this organization:
    return configs.stream()
        .filter((c) -> isVisible(c, orgId))
        .collect(Collectors.toList());
  }
  
  /**
   * Null visibility is visible everywhere. On a tenant, VISIBLE_ONLY_ON_PARENT hides the config.
   * On a non-tenant org all three named values are visible. Any other value is hidden.
   */
  private final boolean isVisible(@NotNull SignUpConf config, @NotNull Long orgId) {
    if (config.getVisibility() == null) {
      return true;
    } else {
      return config.getVisibility().equals(TenantVisibilityBl.VISIBLE_ON_PARENT_AND_TENANTS) 
          || config.getVisibility().equals(OrgDao.isTenant(orgId, connection) ? 
              TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS : TenantVisibilityBl.VISIBLE_ONLY_ON_PARENT)
          || !OrgDao.isTenant(orgId, connection) && config.getVisibility().equals(TenantVisibilityBl.VISIBLE_ONLY_ON_TENANTS);
    }
  }
          
  /**
   * Returns the first login and signup invitation config with a public signup path
   * other than 0, or the first config if there is none.
   * @return A SignUpConf of the login and signup invitation use case.
   * @throws StatusException 
   * @throws SQLException 
   */
  public SignUpConf getPublicConfig(@NotNull Long orgId)  throws SQLException, StatusException {
    return dataAccess.getConfig(orgId, ConfigName.SIGNUP_CONFIG, (wrapper) -> {
      try {
        return findPublicConfig(wrapper.getOrgId());
      } catch (SQLException | StatusException e) {
        throw new SignUpConfigException(
            "Cannot load signup config for external user: " + e.getMessage(), e);
      }
    }, connection);
    
  }
  
  public SignUpConf getConfigById(@Nullable Long id, @NotNull Long orgId)
      throws StatusException, SQLException, ErrorCodeException {
    // A null ID yields an unsaved default template, not a stored config.
    if (id == null) {
      // Create a default config template and return that
      return createDefaultConfig(orgId);
    } else {
      SignUpConf conf = findConfigById(id, orgId);
      if (conf == null) {
        throw new SignUpConfigException(
            "Did not find a signup config with the ID '" + id + "'.");
      }
      // findConfigById leaves the items unloaded, so they are attached here.
      conf.setSignUpItems(BusinessLogicRegistry.getInstance(SignUpItemDao.class).getSignUpItems(conf.getId(), connection));
      return conf;
    }
  }
  
  /**
   * Finds a signup config with the provided ID and without loading its 
   * signup fields.
   * @param id The ID (and unique key index) of the signup config to find.
   * @return The found signup config or <code>null</code> if not found.
   * @throws StatusException
   * @throws SQLException
   */
  private final SignUpConf findConfigById(@NotNull Long id, @NotNull Long orgId)
      throws StatusException, SQLException {
    return (SignUpConf)dataAccess.getConfigById(id, orgId, ConfigName.SIGNUP_CONFIG, connection);
  }
  
  public void saveConfig(
      Long oldId, SignUpConf update, List<SignUpItem> items, @NotNull Long orgId)
  throws StatusException, SQLException, ErrorCodeException {
    // The save runs for the org from the wrapper, which need not be orgId.
    dataAccess.updateConfig(orgId,  ConfigName.SIGNUP_CONFIG, (wrapper) -> {
      try {
        saveConfigInternal(oldId, update, items, wrapper.getOrgId());
      } catch (StatusException | SQLException e) {
        throw new SignUpConfigException("Cannot update signup config: " + e.getMessage(), e);
      }
    }, connection);
  }

  /**
   * The CSV may mix user group IDs, "gt_<id>" group template references and group names. All of
   * them are resolved and then mapped for the config's org.
   */
  public Set<Long> getUserGroupIds(@NotNull SignUpConf signUpConf) 
      throws SQLException, StatusException {
    Objects.requireNonNull(signUpConf, "Cannot get usergroup ids. The SignUpConf is null.");
    Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get usergroup ids. The org id is not set.");
    // Set of user group ids to connect the signup with:
    final String userGroupIdsCsv = signUpConf.getUserGroupIds();
    if (StringUtils.isBlank(userGroupIdsCsv)) {
      return Collections.emptySet();
    }
    Set<Long> userGroups = resolveUserGroupIds(Arrays.asList(userGroupIdsCsv.split(",")), orgId);
    return dataAccess.mapUserGroupIds(userGroups, orgId, connection);
  }
  
  public Set<Long> getLoginTypeGroupIds(@NotNull SignUpConf signUpConf) 
      throws SQLException {
    Objects.requireNonNull(signUpConf, "Cannot get login type ids. The SignUpConf is null.");
    Long orgId = Objects.requireNonNull(signUpConf.getOrgId(), "Cannot get login type ids. The org id is not set.");
    String loginTypesCsv = signUpConf.getLoginTypeIds();
    if (StringUtils.isBlank(loginTypesCsv)) {
      return Collections.emptySet();
    }
    // The set drops groups that several login types share.
    Set<Long> userGroupIds = new HashSet<>();
    String[] loginTypeIds = loginTypesCsv.split(",");
    // Blank entries are skipped, but a non-numeric entry makes Long.valueOf throw
    // NumberFormatException.
    for (String loginTypeId : loginTypeIds) {
      String loginTypeIdTrimmed = loginTypeId.trim();
      if (StringUtils.isBlank(loginTypeIdTrimmed)) {
        continue;
      }
      List<UserGroup> userGroups = 
          UserGroupLookup.getUserGroupsForLoginType(
              signUpConf.getOrgId(), connection, Long.valueOf(loginTypeIdTrimmed));
      for (UserGroup group : userGroups) {
        userGroupIds.add(group.getId());
      }
    }
    return dataAccess.mapUserGroupIds(userGroupIds, orgId, connection);
  }
  
  /**
   * Map the usegroup ids of the SignUpConf to the target organization if the
   * organization of the signup config is a tenant.
   * If this is the case, the ids reference the same userGroup but in linked in the organization of the tenant.
   * 
   * @param target The SignUpConf to map for.
   * @return The same SignUpConf object with mapped usergroup ids.
   * @throws SQLException 
   * @throws StatusException 
   */
  @NotNull
  public SignUpConf mapUserGroupIds(@NotNull SignUpConf target) 
      throws SQLException, StatusException {
    Objects.requireNonNull(target, "Cannot get usergroup ids to map and set. The SignUpConf is null.");
    // Only tenant configs are rewritten; others come back untouched. The same object is modified
    // and returned.
    if (!OrgDao.isTenant(target.getOrgId(), connection)) {
      return target;
    }
    // Get the related usergroup ids and set them for the current target SignUpConf.
    target.setUserGroupIds(
        getUserGroupIds
            (target).stream().map(Object::toString).collect(Collectors.joining(",")));
    return target;
    
  }

  
  private final Set<Long> resolveUserGroupIds(
      @NotNull Collection<String> userGroupIdsOrNames, @NotNull Long orgId)
  throws SQLException, StatusException {
    Set<Long> result = new HashSet<>();
    // Each entry is checked in this order: blank, "gt_" prefix, numeric, then name. "gt_" followed
    // by a non-number is skipped silently. Unknown names and failed lookups add nothing.
    for (String ugroup : userGroupIdsOrNames) {
      String ugroupTrimmed = ugroup.trim();
      if (StringUtils.isBlank(ugroupTrimmed)) {
        continue;
      } else if (ugroupTrimmed.startsWith("gt_")) {
        // Accept a grouptemplate.id for a group template:
        String grouptemplateIdRaw = ugroupTrimmed.substring("gt_".length());
        Long grouptemplateId;
        try { 
          grouptemplateId = Long.valueOf(grouptemplateIdRaw);
        } catch (NumberFormatException nfEx) {
          continue;
        }
        // A template entry expands to every group ID that dataAccess returns for it.
        result.addAll(dataAccess.getGroupTemplateIds(grouptemplateId, orgId, connection));
      } else if (StringUtils.isNumeric(ugroupTrimmed)) {
        // A usergroup id:
        result.add(Long.valueOf(ugroupTrimmed));
      } else {
        // Probably a user group name:
        try {
          UserGroup grp = BusinessLogicRegistry.getInstance(UserGroupDao2.class).findByName(ugroupTrimmed, orgId, connection);
          if (grp != null) {
            result.add(grp.getId());
          }
        } catch (Exception ex) {
          Logger.logException(ex);
        }
      }
    }
    return result;
  }
  
  
  /**
   * Saves the provided signup configuration and replaces the related
   * signup items.<br><br>
   * 
   * <ol>
   * <li>If the <code>signUpConfId</code> is null: creates the signup config.</li>
   * <li>Otherwise updates the given signup config for the provided ID.</li>
   * </ol>
   * Then all {@link SignUpItem}s of the config are deleted and the
   * provided signup items are created.
   * 
   * @param signUpConfId The id of the signup config to update. Use
   * <code>null</code> to signal that a new config needs to be created. 
   * @param updatedConfig The <b>new values</b> for the signup config to update. 
   * @param signUpItems The signup fields with configuration for all supported
   * fields. If <code>null</code> or empty, the default signup items are saved.
   * @param orgId The organization for which the signup config is saved.
   * @return 1 for a created config, else the number of updated configs.
   * 
   * @throws StatusException 
   */
  private final long saveConfigInternal(
      Long signUpConfId, SignUpConf updatedConfig, List<SignUpItem> signUpItems, Long orgId) 
  throws StatusException, SQLException {
    // Both checks throw NullPointerException before anything is written.
    Objects.requireNonNull(updatedConfig.getUsecase(), 
        "The provided SignUp config is missing a usecase");
    Objects.requireNonNull(orgId,
        "Cannot save signup config as the provided orgId is null");
    long updated = 0;
    try {
      updatedConfig.setOrgId(orgId);
      // pubSignUpPath must not be null here, because comparing the Long with 0 unboxes it.
      if (updatedConfig.getPubSignUpPath() != 0) {
        // An existing value not equal to 0 means the public sign up path is active.
        // In this case we must deactivate it for all other sign up config that are attached
        // to the same org and use case.
        deactivatePublicSignUp(updatedConfig.getUsecase(), orgId, 0L);
      }
      if (signUpConfId == null) {
        // Insert the new config (orgId, use case, language, and so on)
        updatedConfig.setOrgId(orgId);
        getSignUpConfDao().upsertBo(updatedConfig, connection);
        Logger.logFine("Inserted the new SignUpConf for org:" + orgId);
        signUpConfId = updatedConfig.getId();
        updated = 1;
      } else {
        // Update the signup config (orgId, use case, language, and so on) as defined in 
        // the user interface:
        SignUpConf search = new SignUpConf();
        search.setOrgId(orgId);
        search.setId(signUpConfId);
        // Replace only the found config:
        updated = getSignUpConfDao().replaceBo(updatedConfig, search, connection);
        Logger.logFine("Updated the SignUpConf with ID:" + signUpConfId);
        if (updated != 1) {
          throw new SignUpConfigException("Failed to update the SignUp "
              + "config as the update affected more than one config.");
        }
      }
      // Items are replaced wholesale: all old ones are deleted, then the given ones, or the
      // defaults, are inserted.
      long deleted = BusinessLogicRegistry.getInstance(
          SignUpItemDao.class).deleteByConfigId(signUpConfId, connection);
      Logger.logFine("Deleted '" + deleted + "' SignUpItems for the SignUpConfig of org "
            + "'" + orgId + "' when saving a new SignUpConfig.");
      saveSignUpItems(signUpConfId, signUpItems, connection);
    } catch (BoException bex) {
      throw new SignUpConfigException("Failed to save the new signup configuration.", bex);
    }
    return updated;
  }

  /**
   * Sets signUpConfId on each given item, so the caller's objects are modified.
   */
  private static void saveSignUpItems(Long signUpConfId, List<SignUpItem> signUpItems, Connection connection)
      throws LookupException, StatusException, BoException, SQLException {
    if (signUpItems == null || signUpItems.isEmpty()) {
      // Fall back to the default items:
      signUpItems = SignUpItemDao.defaultSignUpItems();
    }
    // Insert the related signup items.
    for (SignUpItem item : signUpItems) {
      // Replace the ID of the signup config in the item:
      item.setSignUpConfId(signUpConfId);
      BusinessLogicRegistry.getInstance(SignUpItemDao.class).upsertBo(item, connection);
    }
  }

  /**
   * Only pubSignUpPath is set on the update object, so just that column changes, for every config
   * matching org and use case. Returns the number changed.
   */
  private final long deactivatePublicSignUp(Long useCase, Long orgId, Long toValue)
      throws StatusException, SQLException {
    SignUpConf search = new SignUpConf();
    search.setOrgId(orgId);
    search.setUsecase(useCase);
    SignUpConf update = new SignUpConf();
    update.setPubSignUpPath(toValue);
    long updated = 0; 
    try {
      updated = getSignUpConfDao().replaceBo(update, search, connection);
    } catch(BoException bex) {
      throw new SignUpConfigException("Failed to deactivate the public signup for other SignUpConfigs.", bex);
    }
    Logger.logVerbose("Set the public signup to " + toValue + " for " + updated + " SignUpConfigs in Org " + orgId);
    return updated;
  }
  
  private final SignUpConf findPublicConfig(Long orgId) 
      throws SQLException, StatusException {
    // loadOrCreateConfigs never returns an empty list, so the get(0) fallback below always has an
    // element.
    List<SignUpConf> dbConfs = loadOrCreateConfigs(0, orgId);
    for (SignUpConf conf : dbConfs) {
      if (!conf.getPubSignUpPath().equals(0L)) {
        return conf;
      }
    }
    // If there is no public signUp set, just return the default from above with 0 (disabled)  
    return dbConfs.get(0);
  }
  
  @NotNull
  private static List<SignUpConf> loadConfigsWithItems(int usecase, @NotNull Long orgId, Connection connection) throws SQLException {
    SignUpConf search = new SignUpConf();
    search.setOrgId(orgId);
    search.setUsecase((long) usecase);
    // Items are attached to every config found.
    List<SignUpConf> signUpConfigs = getSignUpConfDao().findByExample(search, connection);
    for (SignUpConf conf : signUpConfigs) {
      conf.setSignUpItems(BusinessLogicRegistry.getInstance(SignUpItemDao.class).getSignUpItems(conf.getId(), connection));
    }
    return signUpConfigs;
  }
  
  /**
   * Never returns an empty list: when nothing is stored, a default is saved and returned.
   */
  @NotNull
  private final List<SignUpConf> loadOrCreateConfigs(int usecase, @NotNull Long orgId) 
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot get signup config for use case. OrgId is null.");
    List<SignUpConf> signUpConfigs = loadConfigsWithItems(usecase, orgId, connection);
    if (signUpConfigs.isEmpty()) {
      signUpConfigs = createDefaultConfigs(usecase, orgId);
    }
    return signUpConfigs;
  }
  
  @NotNull
  private final List<SignUpConf> createDefaultConfigs(
      int usecase, Long orgId) throws StatusException, SQLException {
    SignUpConf c = createDefaultConfig(orgId);
    c.setUsecase((long)usecase);
    // Goes through saveConfigInternal so the default items are stored as well. The path is 0, so
    // no other config is deactivated.
    saveConfigInternal(null, c, c.getSignUpItems(), orgId);
    // The returned list is immutable.
    return Collections.singletonList(c);
  }

  
  /**
   * Checks whether the invitation was created less than the given
   * duration ago.
   * @param invite The invitation to check.
   * @param inviteDurationMillis The allowed duration before expiration
   * in milliseconds.
   * @return <code>true</code> if the invitation is not expired yet.
   */
  private final boolean isInviteUnexpired(
      SignUpInvite invite, long inviteDurationMillis) {
    // The comparison is strict, so at exactly creation time plus duration the invite is expired.
    // Example: created at 10:00 with 12 h, it is still valid at 21:59 and expired from 22:00.
    long expirationTime = invite.getCreatedOn().getTime() + inviteDurationMillis;
    return expirationTime > System.currentTimeMillis();
  }
  
  @NotNull
  public List<SignUpInvite> 
  getExpiredInvites(@NotNull Long orgId) 
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot get expired signup invitation. OrgId is null.");
    List<SignUpInvite> openSignUps = BusinessLogicRegistry.getInstance(SignUpInviteDao.class).listOpenInvites(orgId, connection);
    if (openSignUps.isEmpty()) {
      return Collections.emptyList();
    } else {
      List<SignUpInvite> expiredInvites = new ArrayList<>(openSignUps.size());
      SignUpConf conf;
      // Null results are cached too, so a missing config is looked up once per call. After an
      // OrgConfigException nothing is cached, and the next invite with that ID retries the lookup.
      Map<Long, SignUpConf> configCache = new HashMap<>();
      for (SignUpInvite signUpInvite : openSignUps) {
        conf = null;
        // getCreatedBy() serves as the signup config ID here.
        if (!configCache.containsKey(signUpInvite.getCreatedBy())) {
          try {
            conf = findConfigById(signUpInvite.getCreatedBy(), orgId);
            configCache.put(signUpInvite.getCreatedBy(), conf);
          } catch (OrgConfigException ex) {
            Logger.logWarning("Could not load signup config: " + ex.getMessage());
          }
        } else {
          conf = configCache.get(signUpInvite.getCreatedBy());
        }
        // Invites whose config is missing or not visible in this org are reported as expired
        // regardless of age.
        if (conf == null) {
          // Strange: Signup invite uses a none existing signup config
          Logger.logWarning("Signup invitation for " + signUpInvite.getEmailAddress() + " uses signup config id '" 
              + signUpInvite.getCreatedBy() + "' for signup config which could not be loaded.");
          expiredInvites.add(signUpInvite);
        } else if (!isVisible(conf, orgId)) {
          Logger.logWarning("Signup invitation for " + signUpInvite.getEmailAddress() + " uses signup config id '" 
              + signUpInvite.getCreatedBy() + "' for signup config which is not visible (" 
              + conf.getVisibility() + ") in org '" + orgId + "'.");
          expiredInvites.add(signUpInvite);
        } else {
          // 12 hours is the fallback passed with a null duration. Hours become milliseconds: 12 *
          // 3,600,000 = 43,200,000.
          long inviteDurationMillis = 
              (SoapRequestUtils.orDefault(conf.getInviteDuration(), 12L) * 
                  3600000L);
          if (!isInviteUnexpired(signUpInvite, inviteDurationMillis)) {
            expiredInvites.add(signUpInvite);
          }
        }
      }
      return expiredInvites;
    }
  }
  
  /**
   * Sets the state of the given invitations to expired.
   * @param expiredInvites The invitations to mark as expired.
   * @param orgId The organization of the invitations.
   */
  public void markInvitesExpired(@NotNull List<SignUpInvite> expiredInvites, @NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot set expired signup invitation to state expired. OrgId is null.");
    SignUpInvite update = new SignUpInvite();
    // State 1 marks an invite expired; expireInvitesForOrg writes the same value.
    update.setSignUpInviteState(1L);
    try {
      // One update template is applied to every listed invite.
      BusinessLogicRegistry.getInstance(SignUpInviteDao.class).updateBos(Collections.singletonList(update).iterator(), expiredInvites.iterator(), connection);
    } catch (LookupException | StatusException | SQLException e) {
      throw new SignUpConfigException("Cannot set the signup invitation state to expired.");
    }
  }

  /**
   * Deletes all signup configs of the organization and their signup items.
   * 
   *  @return the number of deleted entries.
   */
  public long deleteAllConfigs(@NotNull Long orgId)
  throws StatusException, SQLException {
    // Items are deleted per config before the configs themselves. Only the config delete count is
    // returned; the item count is just logged.
    List<SignUpConf> configs = dataAccess.getConfigs(orgId, ConfigName.SIGNUP_CONFIG, connection);
    int deletedSignUpItems = 0;
    for (SignUpConf conf : configs) {
      SignUpItem searchItem = new SignUpItem();
      searchItem.setSignUpConfId(conf.getId());
      deletedSignUpItems += BusinessLogicRegistry.getInstance(SignUpItemDao.class).deleteBoCount(searchItem, connection);
    }
    Logger.logInfo("Deleted " + deletedSignUpItems + " SignUpItem objects from DB");
    // big bang grand delete all now:
    return dataAccess.deleteConfig(orgId, ConfigName.SIGNUP_CONFIG, connection);
  }
  
  /**
   * Expires the SignUpInvites of a tenant org whose signUpConfId refers to
   * a signup config of the parent org. Does nothing if the org is no tenant.
   * 
   * @param orgId The tenant org.
   * @param connection The current connection.
   */
  public static void expireInvitesForOrg(@NotNull Long orgId, Connection connection) {
    // Non-tenant orgs are left unchanged.
    if (!OrgDao.isTenant(orgId, connection))
      return;
    try {
      // Nested select of the signup configs of the parent org:
      SignUpConf subQuerySignUpConf = new SignUpConf();
      // Setting id picks that column for the nested select shown below. It is not a filter on id
      // 1.
      subQuerySignUpConf.setId(1L);
      Long parentOrgId = OrgDao.getParentOrgId(orgId, connection);
      SignUpConf searchSignUpConf = new SignUpConf();
      searchSignUpConf.setOrgId(parentOrgId);
      searchSignUpConf.setTableNameForNestedSelect("SignUpConf");
      searchSignUpConf.setSelectListPattern(subQuerySignUpConf);
      SignUpInvite nestedSelectInvite = new SignUpInvite();
      nestedSelectInvite.setNestedSelect(
          "signUpConfId", /* select id from SignUpConf where orgId = :parentOrgId */
          12, searchSignUpConf);
      // Together these set state 1 on the invites of this tenant org whose signUpConfId points to
      // a config of the parent org.
      SignUpInvite searchInvite = new SignUpInvite();
      searchInvite.setOrgId(orgId);
      searchInvite.setSelectFilter(nestedSelectInvite);
      SignUpInvite restSignUpInvite = new SignUpInvite();
      restSignUpInvite.setSignUpInviteState(1L);
      BusinessLogicRegistry.getInstance(SignUpInviteDao.class).replaceBo(
          restSignUpInvite, searchInvite, connection);
    } catch (StatusException | BoException | SQLException e) {
      throw new SignUpConfigException(e.getMessage(), e);
    }
  }
}
