/*
 * Reads, creates and updates each organization's configuration row, keyed by org id, and fills
 * unset values from the server options. getOrgConfig returns the stored row or an unsaved default,
 * while checkOrgConfig and saveOrgConfig persist it. applyDefaults fills languages, meta values,
 * flags, logos and, for the default org, the base URL, and reports a change by comparing hashes.
 * Each successful saveOrgConfig ends in refreshCaches, which rebuilds two static maps, hostname to
 * org id and org id to base URL, that the static lookups read without a connection.
 */
package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgConfig;

/**
 * The Dao for "Organization Config".
 */
public class OrgConfigDao extends BusinessLogic<OrgConfig> {
  /**
   * Keys are hosts taken from each org's base URL. getOrgIdByHostname reads it and refreshCaches
   * replaces its contents.
   */
  private static Map<String, Long> orgIdByHostname = new ConcurrentHashMap<>();
  /**
   * Holds each org's base URL without a trailing slash. An org without a base URL has no entry.
   */
  private static Map<Long, String> baseUrlByOrgId = new ConcurrentHashMap<>();

  public OrgConfigDao(AppContext appContext, SecAppServerThread session) {
    super(appContext, session);
  }

  @Override
  protected OrgConfig newBo() {
    return new OrgConfig();
  }

  @NotNull
  public OrgConfig getOrgConfig(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");

    OrgConfig orgConfig = findOrgConfig(orgId, connection);
    if (orgConfig != null) {
      return orgConfig;
    } else {
      return createDefaultConfig(orgId, connection);
    }
  }

  /**
   * Matches on orgId alone and returns the first row, or null. Unlike getOrgConfig, it builds no
   * default.
   */
  public OrgConfig findOrgConfig(@NotNull Long orgId, Connection connection) throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");

    OrgConfig searchExample = new OrgConfig();
    searchExample.setOrgId(orgId);
    List<OrgConfig> foundExtConfigs = findByExample(searchExample, connection);

    if (!CollectionUtils.isNotEmpty(foundExtConfigs)) {
      return null;
    } else {
      return foundExtConfigs.get(0);
    }
  }

  /**
   * Ensures a stored row exists and carries the defaults. A missing row is built and inserted. An
   * existing row is written back only when applyDefaults reports a change, so a complete row costs
   * no write. MalformedURLException and BoException are rethrown as StatusException with the cause
   * attached.
   */
  public OrgConfig checkOrgConfig(@NotNull Long orgId, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot check OrgConfig values. OrgId is null.");

    OrgConfig orgConfig = findOrgConfig(orgId, connection);

    if (orgConfig == null) {
      orgConfig = createDefaultConfig(orgId, connection);
      Logger.logVerbose("No org config exists for org '" + orgId + "'. Create and insert into db default org config: " + orgConfig);
      try {
        return saveOrgConfig(orgConfig, connection);
      } catch (MalformedURLException | BoException e) {
        throw new StatusException("Cannot insert new default org config for org '" + orgId + "': " + e.getMessage(), e);
      }
    } else {
      Logger.logVerbose("Check org config values: " + orgConfig);
      boolean modified = applyDefaults(orgConfig, connection);
      if (modified) {
        try {
          return saveOrgConfig(orgConfig, connection);
        } catch (BoException | MalformedURLException e) {
          throw new StatusException("Cannot update org config for org '" + orgId + "': " + e.getMessage(), e);
        }
      } else {
        Logger.logVerbose("Checked org config values and no changes have been made.");
        return orgConfig;
      }

    }
  }

  /**
   * The base URL is normalized first, so a value with a trailing slash and capitals is stored
   * lowercased without the slash. Its host must not already belong to a different org, though the
   * same org may keep its host. An existing row is updated, otherwise a new one is inserted, and
   * the given object is returned holding the normalized URL.
   */
  public OrgConfig saveOrgConfig(@NotNull OrgConfig orgConfig, Connection connection) throws SQLException, BoException, StatusException, MalformedURLException {
    Objects.requireNonNull(orgConfig, "Cannot create or update OrgConfig. OrgConfig is null.");

    Objects.requireNonNull(orgConfig.getOrgId(), "Cannot create or update OrgConfig. OrgId in OrgConfig is null.");

    Logger.logVerbose("Create or update org config " + orgConfig);

    if (orgConfig.getBaseUrl() != null) {
      String baseUrl = StringUtils.stripSuffix(orgConfig.getBaseUrl(), "/").toLowerCase();
      orgConfig.setBaseUrl(baseUrl);
      // An empty example loads every org config, so the host check covers all orgs. Any stored
      // base URL that is not a valid URL throws MalformedURLException and aborts the save before
      // anything is written.
      List<OrgConfig> allOrgConfigs = findByExample(new OrgConfig(), connection);
      if (allOrgConfigs != null && !allOrgConfigs.isEmpty()) {
        final String baseUrlHost = new URL(baseUrl).getHost();
        for (OrgConfig loOrgConfig : allOrgConfigs) {
          if (loOrgConfig.getBaseUrl() != null) {
            final String loBaseUrlHost = new URL(loOrgConfig.getBaseUrl()).getHost();
            if (loBaseUrlHost.equalsIgnoreCase(baseUrlHost) && !loOrgConfig.getOrgId().equals(orgConfig.getOrgId())) {
              throw new StatusException("Can't update OrgConfig for orgId " + orgConfig.getOrgId() + " because the BaseURL hostname " + loBaseUrlHost + " is already set on OrgId "
                  + loOrgConfig.getOrgId());
            }
          }
        }
      }

    }

    final OrgConfig whereCond = new OrgConfig();
    whereCond.setOrgId(orgConfig.getOrgId());
    if (countRows(whereCond, connection) > 0) {
      Logger.logVerbose("Update the org config.");
      // orgId is cleared on the copy because the row is located through whereCond, which leaves
      // the other attributes as the update values.
      final OrgConfig updateValues = BusinessLogic.copyBoAttributes(orgConfig, new OrgConfig(), (String) null);
      updateValues.setOrgId(null);
      long updatedCount = replaceBo(updateValues, whereCond, connection);
      // Zero matched rows and several matched rows both abort with StatusException.
      if (updatedCount != 1) {
        throw new StatusException("Can't update OrgConfig for orgId " + orgConfig.getOrgId() + " because there are " + updatedCount + " rows that would be updated.");
      }
    } else {
      Logger.logVerbose("Insert the org config.");
      upsertBo(orgConfig, connection, false);
    }

    // Runs after each write so that hostname lookups see the new base URL. context is the
    // AppContext held by the base class.
    refreshCaches(context, connection);

    return orgConfig;
  }

  /**
   * Builds both maps from scratch for every org id that OrgDao reports. It uses getOrgConfig, so
   * an org without a stored row contributes its unsaved default. Any exception is logged and not
   * rethrown, and the maps built up to that point still replace the caches, so a failure on one
   * org leaves that org and every later one out of the caches.
   */
  public static void refreshCaches(AppContext appContext, Connection connection) {
    Map<String, Long> newOrgsByHost = new HashMap<>();
    Map<Long, String> newUrlsByOrg = new HashMap<>();

    OrgDao orgDao = new OrgDao(appContext, null);
    OrgConfigDao orgConfigDao = new OrgConfigDao(appContext, null);

    try {
      Long[] orgIds = orgDao.getAllOrgIds(connection);
      if (orgIds != null && orgIds.length > 0) {
        for (Long orgId : orgIds) {
          OrgConfig config = orgConfigDao.getOrgConfig(orgId, connection);
          // Strips the trailing slash and turns a blank value into null before the emptiness
          // check. new URL throws for a malformed value, which ends the whole loop through the
          // outer catch.
          String baseUrl = StringUtils.trimToNull(StringUtils.stripSuffix(config.getBaseUrl(), "/"));
          if (StringUtils.isNotEmpty(baseUrl)) {
            String hostname = new URL(baseUrl).getHost();
            newOrgsByHost.put(hostname, orgId);
            newUrlsByOrg.put(orgId, baseUrl);
          } else {
            Logger.logVerbose("No base url set for OrgId " + orgId);
          }
        }
      } else if (appContext.getServerOptions().getSecSignIdServerPort() > 0) {
        Logger.logError("The SecSign ID Webserver cannot operate without a configured base url.");
      }
    } catch (Exception e) {
      Logger.logException(e, "Can't update Hostname to OrgId cache");
    }
    orgIdByHostname.clear();
    orgIdByHostname.putAll(newOrgsByHost);
    baseUrlByOrgId.clear();
    baseUrlByOrgId.putAll(newUrlsByOrg);
  }

  @NotNull
  public static Long getOrgIdByHostname(@Nullable String hostname) {
    Long orgId = null;
    if (hostname != null) {
      orgId = orgIdByHostname.get(hostname.toLowerCase());
    }
    if (orgId == null) {
      orgId = getFirstOrgId();
      Logger.logWarning("No OrgId found for hostname " + hostname + " will use the orgid " + orgId + " of the first org.");
    }
    return orgId;
  }

  @NotNull
  public static String getBaseUrl(@Nullable Long orgId) {
    String url = getCachedBaseUrl(orgId);
    if (url != null) {
      return url;
    } else {
      Logger.logWarning("No Base URL found for orgid " + orgId + ". Will use the base url of the first org.");
      Long firstOrgId = getFirstOrgId();
      return baseUrlByOrgId.get(firstOrgId);
    }
  }

  /**
   * Prefers the default org id cached by OrgDao. When none is cached, it warns and uses 1.
   */
  private static Long getFirstOrgId() {
    Long orgId = OrgDao.peekDefaultOrgId();
    if (orgId != null) {
      return orgId;
    } else {
      Logger.logWarning("The OrgId of the first org is not in the cache. This should only happen in installer mode. Using 1 instead.");
      return 1L;
    }
  }

  /**
   * Get baseUrl for an orgId, that has already been loaded from db before.
   */
  @Nullable
  public static String getCachedBaseUrl(@Nullable Long orgId) {
    if (orgId == null) {
      return null;
    }
    return baseUrlByOrgId.get(orgId);
  }

  public static OrgConfig fromMap(Map<String, Object> map) throws AnnotationFieldException {
    return mapToBo(map, new OrgConfig());
  }

  /**
   * An SQLException from getOrgConfig is logged and swallowed, and createDefaultConfig is then
   * tried on the same connection. Because getOrgConfig never returns null, that fallback runs only
   * after such an exception, and a second SQLException from it propagates.
   */
  public static OrgConfig loadOrDefaultOrgConfig(Long orgId, AppContext appContext, Connection connection) throws StatusException, SQLException {
    OrgConfigDao orgConfigDao = new OrgConfigDao(appContext, null);
    OrgConfig orgConfig = null;
    try {
      orgConfig = orgConfigDao.getOrgConfig(orgId, connection);
    } catch (SQLException e) {
      Logger.logException(e);
    }
    if (orgConfig != null) {
      return orgConfig;
    } else {
      return orgConfigDao.createDefaultConfig(orgId, connection);
    }
  }

  /**
   * Builds a config from the server options alone: language, region, base URL, and the mobile
   * service name as tenant ids. Unlike createDefaultConfig, it needs no connection, sets no meta
   * values, flags or logos, and writes nothing.
   */
  public static OrgConfig createDefaultOrgConfig(Long orgid, AppContext appContext) {
    OrgConfig extConfig = new OrgConfig();
    extConfig.setOrgId(orgid);
    ServerOptions props = appContext.getServerOptions();
    extConfig.setDefaultLang(props.getLanguage());
    extConfig.setDefaultRegion(props.getRegion());
    extConfig.setBaseUrl(props.getBaseUrl());

    extConfig.setOrgTenantIds(props.getMobileServiceName());

    return extConfig;
  }

  /**
   * Starts from an object with only orgId set and lets applyDefaults fill it. The change flag from
   * applyDefaults is not used, and nothing is saved here.
   */
  private final OrgConfig createDefaultConfig(@NotNull Long orgId, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot create default OrgConfig. OrgID is null.");

    OrgConfig extConfig = new OrgConfig();
    extConfig.setOrgId(orgId);

    applyDefaults(extConfig, connection);

    return extConfig;
  }

  /**
   * Checks whether any of the logo or favicon references is not set.
   */
  public static boolean hasMissingLogos(OrgConfig orgConfig) {
    return orgConfig.getServiceLogoId() == null || orgConfig.getLoginLogoId() == null || orgConfig.getExtSigLogoId() == null || orgConfig.getSecSignAppLogoId() == null
        || orgConfig.getFavIconId() == null;
  }

  /**
   * Applies default values for attributes if they are not set yet.
   * 
   * @return true if values have been changed.
   */
  private final boolean applyDefaults(@NotNull OrgConfig orgConfig, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgConfig, "Cannot check OrgConfig values. OrgConfig is null.");
    Objects.requireNonNull(orgConfig.getOrgId(), "Cannot check OrgConfig values. OrgId in orgConfig is null.");

    int hash = computeHash(orgConfig);

    final ServerOptions props = context.getServerOptions();
    final String language = props.getLanguage();

    if (orgConfig.getDefaultLang() == null) {
      orgConfig.setDefaultLang(language);
    }
    if (orgConfig.getDefaultRegion() == null) {
      orgConfig.setDefaultRegion(props.getRegion());
    }
    if (orgConfig.getDefaultPhonePrefix() == null) {
    }

    if (orgConfig.getMetaAuthor() == null) {
      // The author text comes from the message catalog in the server's configured language.
      orgConfig.setMetaAuthor(MessageCatalog.getLocalizedMessage("92000000", language, false));
    }
    if (orgConfig.getMetaRobots() == null) {
      orgConfig.setMetaRobots("noindex, nofollow");
    }

    if (orgConfig.isTestEnv() == null) {
      orgConfig.setTestEnv(Boolean.FALSE);
    }
    if (orgConfig.getUnqIdsOrgTenants() == null) {
      orgConfig.setUnqIdsOrgTenants(Boolean.FALSE);
    }

    // A failed read or a rejected type leaves imageBytes null, so each missing slot receives a
    // null id. The config then stays incomplete, and the next call tries again.
    if (hasMissingLogos(orgConfig)) {
      final String serviceLogoFileName = props.getMobileServiceLogoFileName();
      // Load the image once so it can be assigned to all missing logos.
      byte[] imageBytes = null;
      if (StringUtils.isNotEmpty(serviceLogoFileName)) {
        try {
          imageBytes = FileUtil.readFile(serviceLogoFileName);
          if (!Base64Encoder.hasAllowedType(imageBytes, new int[] { 1, 3, 2 })) {
            Logger.logWarning("Mobile service logo is of an unsupported type.");
            imageBytes = null;
          }
        } catch (IOException e) {
          Logger.logException(e);
        }
      }

      final OrgThemeImageDao orgThemeImageDao = new OrgThemeImageDao(context, session);

      Long imageId = null;
      if (imageBytes != null) {
        // A new image row is created on each call that finds any slot empty and a usable file,
        // even if only one slot needs it. Slots that are already set keep their own images.
        imageId = orgThemeImageDao.createImage("Service Logo", null, imageBytes, orgConfig.getOrgId(), connection);
      }

      if (orgConfig.getServiceLogoId() == null) {
        orgConfig.setServiceLogoId(imageId);
        orgConfig.setServiceLogoAlignm(3L);
      }

      if (orgConfig.getLoginLogoId() == null) {
        orgConfig.setLoginLogoId(imageId);
        orgConfig.setLoginLogoAlignm(1L);
      }
      if (orgConfig.getExtSigLogoId() == null) {
        orgConfig.setExtSigLogoId(imageId);
        orgConfig.setExtSigLogoAlignm(1L);
      }

      // Default Logo for mobile app
      if (orgConfig.getSecSignAppLogoId() == null) {
        orgConfig.setSecSignAppLogoId(imageId);
      }

      // Default favicon as service logo
      if (orgConfig.getFavIconId() == null) {
        orgConfig.setFavIconId(imageId);
      }
    }
    // If the baseurl is not set in the database for the first org we set it from the properties.
    if (OrgDao.isDefaultOrg(orgConfig.getOrgId(), context, connection)) {
      // If it is not in the DB we take it from the properties, if configured there.
      if (orgConfig.getBaseUrl() == null) {
        final String baseUrl = props.getBaseUrl();
        Logger.logInfo("The base url in org config of first org '" + orgConfig.getOrgId() + "' is not set. Will use the base url from properties '" + baseUrl + "'.");
        // An empty property leaves the base URL null and only logs a warning. A used value is also
        // recorded in baseUrlInProp, which the next call compares against.
        if (StringUtils.isNotEmpty(baseUrl)) {
          orgConfig.setBaseUrl(baseUrl);
          orgConfig.setBaseUrlInProp(baseUrl);
        } else {
          Logger.logWarning("The base url of the org config of first org '" + orgConfig.getOrgId() + "' cannot be updated. No base url configured in properties.");
        }
      } else {
        // If we now have a baseurl in the database we perform some checks.
        final String baseUrl = props.getBaseUrl();
        if (StringUtils.isNotEmpty(baseUrl)) {
          // The stored URL still equals the last recorded property, ignoring case and a trailing
          // slash, so it was not changed elsewhere and may follow the property. Example: with
          // stored A, recorded A/ and property B, B does not start with A, so both fields become
          // B. With property A/x, it starts with A and nothing changes.
          if (orgConfig.getBaseUrl().equalsIgnoreCase(StringUtils.stripSuffix(orgConfig.getBaseUrlInProp(), '/'))) {
            if (!baseUrl.toLowerCase().startsWith(orgConfig.getBaseUrl().toLowerCase())) {
              Logger.logInfo("The base url of the first org '" + orgConfig.getOrgId() + "' in the DB is " + orgConfig.getBaseUrl() + " but the property secsignidserver.baseurl is set to "
                  + baseUrl + ". Will update the base url in DB as it was not yet changed.");
              orgConfig.setBaseUrl(baseUrl);
              orgConfig.setBaseUrlInProp(baseUrl);
            }
          } else {
            // Here the stored URL was changed away from the recorded property, so the property is
            // ignored. The error is logged only when the property also differs from the recorded
            // value.
            if (!baseUrl.toLowerCase().startsWith(orgConfig.getBaseUrl().toLowerCase())) {
              if (!StringUtils.stripSuffix(baseUrl, '/').equalsIgnoreCase(StringUtils.stripSuffix(orgConfig.getBaseUrlInProp(), '/'))) {
                Logger.logError("The base url of the first org '" + orgConfig.getOrgId() + "' in the DB is " + orgConfig.getBaseUrl()
                    + " and has been changed but the property secsignidserver.baseurl is set to " + baseUrl
                    + ". Please use the Org config in the dashboard to set the new Base URL. The property will be ignored.");
              }
            }
          }
          // Records the property for configs that never had one, which gives later calls a
          // baseline for the comparison above.
          if (orgConfig.getBaseUrlInProp() == null) {
            orgConfig.setBaseUrlInProp(baseUrl);
          }
        }
      }
    }

    return computeHash(orgConfig) != hash;
  }

  /**
   * Sets one image slot, chosen by the type ignoring case, plus an alignment for the three kinds
   * that have one. A type rejected by isLogoType, or accepted there but not handled here, raises
   * StatusException before any write. Several matched rows raise StatusException after the update
   * has run.
   */
  public void updateImage(@NotNull Long imageId, String type, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update image in org config. OrgId is null.");
    Objects.requireNonNull(imageId, "Cannot update image in org config. OrgThemeImageId is null.");

    final OrgConfig orgConfigNew = new OrgConfig();

    if (!OrgThemeImageDao.isLogoType(type)) {
      throw new StatusException("Cannot update image in org config. The given type '" + type + "' is not valid.");
    } else if (type.equalsIgnoreCase("servicelogo")) {
      orgConfigNew.setServiceLogoId(imageId);
      orgConfigNew.setServiceLogoAlignm(3L);
    } else if (type.equalsIgnoreCase("applogo")) {
      orgConfigNew.setSecSignAppLogoId(imageId);
    } else if (type.equalsIgnoreCase("extlogo")) {
      orgConfigNew.setExtSigLogoId(imageId);
      orgConfigNew.setExtSigLogoAlignm(1L);
    } else if (type.equalsIgnoreCase("loginlogo")) {
      orgConfigNew.setLoginLogoId(imageId);
      orgConfigNew.setLoginLogoAlignm(1L);
    } else if (type.equalsIgnoreCase("favicon")) {
      orgConfigNew.setFavIconId(imageId);
    } else {
      throw new StatusException("Cannot update image in org config. The given type '" + type + "' is not implemented.");
    }
    long updatedCount;
    OrgConfig whereCond = new OrgConfig();
    whereCond.setOrgId(orgId);
    try {
      updatedCount = replaceBo(orgConfigNew, whereCond, connection);
    } catch (BoException e) {
      throw new StatusException("Cannot update orgconfig for org with id '" + orgId + "': " + e.getMessage(), e);
    }

    if (updatedCount == 0) {
      // As we did not update anything, we need to add it
      checkOrgConfig(orgId, connection);
    } else if (updatedCount > 1) {
      throw new StatusException("Updated " + updatedCount + " entries in database for org with id '" + orgId + "'. Must be exactly 1!");
    }
  }

  /**
   * Writes only the service name id into the org's row. A missing row and several matched rows
   * both end in StatusException, whereas updateImage creates a missing row instead.
   */
  public void updateServiceName(@NotNull Long orgUncMsgNo, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update service name in org config. OrgId is null.");
    Objects.requireNonNull(orgUncMsgNo, "Cannot update service name in org config. TextId is null.");

    OrgConfig whereCond = new OrgConfig();
    whereCond.setOrgId(orgId);
    OrgConfig updateValues = new OrgConfig();
    updateValues.setServiceNameId(orgUncMsgNo);

    long updatedCount;
    try {
      updatedCount = replaceBo(updateValues, whereCond, connection);
    } catch (BoException e) {
      throw new StatusException("Cannot update service name in org config: " + e.getMessage(), e);
    }
    if (updatedCount != 1) {
      throw new StatusException("Updated " + updatedCount + " entries in OrgConfig. Must be exactly 1!");
    }
  }

  /**
   * Follows the same pattern as updateServiceName for the user entity name id, with the same
   * exactly-one-row rule.
   */
  public void updateUserEntityName(@NotNull Long orgUncMsgNo, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update user entity name in org config. OrgId is null.");
    Objects.requireNonNull(orgUncMsgNo, "Cannot update name entity name in org config. TextId is null.");

    OrgConfig whereCond = new OrgConfig();
    whereCond.setOrgId(orgId);
    OrgConfig updateValues = new OrgConfig();
    updateValues.setUserEntityNameId(orgUncMsgNo);

    long updatedCount;
    try {
      updatedCount = replaceBo(updateValues, whereCond, connection);
    } catch (BoException e) {
      throw new StatusException("Cannot update user name entity name in org config: " + e.getMessage(), e);
    }
    if (updatedCount != 1) {
      throw new StatusException("Updated " + updatedCount + " entries in OrgConfig. Must be exactly 1!");
    }
  }

  /**
   * For each row matching the given pattern, clears its dashboard font reference. The pattern
   * object is reused as the update values, so whereCond2 first copies its orgId and font id; the
   * next two statements then clear the font id and name dashboardfontid as the column to write.
   */
  public void deleteFontReference(@NotNull OrgConfig whereCond, Connection connection) throws SQLException, BoException, StatusException {
    Objects.requireNonNull(whereCond, "Cannot delete font in OrgConfig. Given pattern must not be null.");

    List<OrgConfig> affectedObejcts = findByExample(whereCond, connection);
    for (OrgConfig orgConfig : affectedObejcts) {
      OrgConfig whereCond2 = new OrgConfig();
      whereCond2.setOrgId(whereCond.getOrgId());
      whereCond2.setDashboardFontId(whereCond.getDashboardFontId());

      whereCond.setUpdatedColumns(new String[] {
          "dashboardfontid" });
      whereCond.setDashboardFontId(null);
      replaceBo(whereCond, whereCond2, connection);
    }

  }

  /**
   * Clears every image slot of the org that points at imageId, in one update that names those
   * columns while updateBo holds no values. The current ids come from getOrgConfig, so an org
   * without a stored row is checked against its unsaved defaults. When nothing matches, it returns
   * without a write; otherwise exactly one row must change. Example: an image used as both service
   * logo and favicon yields the columns FavIconId and ServiceLogoId.
   */
  public void removeThemeImageReference(@NotNull Long imageId, @NotNull Long orgId, Connection connection) throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot delete org theme image reference in org config. OrgId is null.");
    Objects.requireNonNull(imageId, "Cannot delete org theme image reference in org config. OrgThemeImageId is null.");

    List<String> fields = new ArrayList<>();
    OrgConfig orgConfig = getOrgConfig(orgId, connection);
    if (BooleanUtils.equalsNullSafe(orgConfig.getFavIconId(), imageId)) {
      fields.add("FavIconId");
    }

    if (BooleanUtils.equalsNullSafe(orgConfig.getExtSigLogoId(), imageId)) {
      fields.add("ExtSigLogoId");
    }

    if (BooleanUtils.equalsNullSafe(orgConfig.getServiceLogoId(), imageId)) {
      fields.add("ServiceLogoId");
    }

    if (BooleanUtils.equalsNullSafe(orgConfig.getSecSignAppLogoId(), imageId)) {
      fields.add("SecSignAppLogoId");
    }

    if (BooleanUtils.equalsNullSafe(orgConfig.getLoginLogoId(), imageId)) {
      fields.add("LoginLogoId");
    }

    if (fields.isEmpty()) {
      return;
    }

    long updated;
    {
      OrgConfig conditions = new OrgConfig();
      conditions.setOrgId(orgId);

      OrgConfig updateBo = new OrgConfig();
      updateBo.setUpdateColumns(fields.toArray(new String[0]));

      try {
        updated = replaceBo(updateBo, conditions, connection);
      } catch (BoException e) {
        throw new StatusException("Cannot update org config and remove reference to org theme image: " + e.getMessage(), e);
      }
    }
    if (updated != 1) {
      throw new StatusException("Updated " + updated + " entries in org config to remove reference to org theme image. Must be exactly 1!");
    }
  }

}
