/*
 * Manages OrgInheritConfig rows, each identified by an org ID and a config name, with the
 * BusinessLogic query-by-example calls. Readers build an example object holding the org and,
 * optionally, the exact name or a name prefix, then pass it to findByExample. Writers either
 * replace the non-key fields of the one row matching org and name, or hand a whole row to
 * upsertBo. Null required arguments fail with NullPointerException before any database work, and
 * BoException is rewrapped as StatusException carrying the org in its message.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

public class OrgInheritConfigDao extends BusinessLogic<OrgInheritConfig> {
  public OrgInheritConfigDao(AppContext appContext, SecAppServerThread session) {
    super(appContext, session);
  }

  @Override
  protected OrgInheritConfig newBo() {
    return new OrgInheritConfig();
  }

  @NotNull
  public Set<OrgInheritConfig> loadInheritedConfigs(@NotNull Long orgId, Connection dbConn)
      throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get inherited org config. OrgId is null.");
    OrgInheritConfig inheritedConfig = new OrgInheritConfig();
    inheritedConfig.setOrgId(orgId);
    return new HashSet<>(findByExample(inheritedConfig, dbConn));
  }

  /**
   * @param orgId ID of the org.
   * @param configName Name of the config.
   * @param dbConn Connection to the database.
   */
  public OrgInheritConfig loadInheritedConfig(@NotNull Long orgId, @NotNull ConfigName configName, Connection dbConn)
      throws SQLException, StatusException {
    // Unwraps the ConfigName to its string value and defers to the String overload, so both
    // overloads share one lookup and one single-row check.
    return loadInheritedConfig(orgId, configName.getValue(), dbConn);
  }

  /**
   * @param inOrgId ID of the org.
   * @param configName Name of the config.
   * @param dbConn Connection to the database.
   */
  public OrgInheritConfig loadInheritedConfig(@NotNull Long inOrgId, @NotNull String configName, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(inOrgId, "Cannot get inherited org config. OrgId is null.");
    Objects.requireNonNull(configName, "Cannot get inherited org config. ConfigName is null.");
    OrgInheritConfig orgInheritConfig = new OrgInheritConfig();
    orgInheritConfig.setOrgId(inOrgId);
    orgInheritConfig.setConfigName(configName);
    // The example holds both org and name, so at most one row is expected; getSingle reduces the
    // list to that row, with true passed as its last argument.
    List<OrgInheritConfig> orgInheritConfigs = findByExample(orgInheritConfig, dbConn);
    return getSingle(orgInheritConfigs, "OrgInheritConfig", configName, true);
  }

  /**
   * Return all inherited configs of the org whose config name starts with the given prefix.
   *
   * @param orgId OrgId of the Org for which to get the configs.
   * @param configName Prefix of the config name.
   */
  @NotNull
  public List<OrgInheritConfig> loadInheritedConfigDefaults(
      @NotNull Long orgId,
      @NotNull ConfigName configName,
      Connection dbConn
  ) throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot get inherited org config default values. OrgId is null.");
    Objects.requireNonNull(configName, "Cannot get inherited org config default values. Config name prefix is null.");
    OrgInheritConfig inheritedConfig = new OrgInheritConfig();
    inheritedConfig.setOrgId(orgId);
    try {
      // The pattern is the text of configName followed by a % wildcard, so a prefix of "mail"
      // would match both "mail.host" and "mailer". The number 5 is passed to setQbePattern
      // unchanged.
      inheritedConfig.setQbePattern("configName", 5, configName + "%");
    } catch (BoException ex) {
      throw new StatusException("Cannot set QBEPattern LIKE for configName: " + ex.getMessage(), ex);
    }
    return findByExample(inheritedConfig, dbConn);
  }

  public long deleteInheritedConfigs(@NotNull Long orgId, Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot delete inherited org config. OrgId is null.");
    OrgInheritConfig inheritedConfig = new OrgInheritConfig();
    inheritedConfig.setOrgId(orgId);
    // Removes every config row of the org and returns how many were deleted.
    return deleteBoCount(inheritedConfig, dbConn);
  }

  public void updateInheritedConfig(@NotNull Long orgId,
                                    @NotNull String configName,
                                    @NotNull Long inheritanceType,
                                    @NotNull Boolean visible,
                                    @NotNull Boolean editable,
                                    Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update inherited org config. OrgId is null.");
    Objects.requireNonNull(configName, "Cannot update inherited org config. Config name is null.");
    Objects.requireNonNull(inheritanceType, "Cannot update inherited org config. OrgInheritance type is null.");
    Objects.requireNonNull(visible, "Cannot update inherited org config. Visible object type is null.");
    Objects.requireNonNull(editable, "Cannot update inherited org config. Editable object type is null.");

    // The replacement object carries only the three new values, so the org ID, config name and
    // copy flag of the stored row stay as they were.
    OrgInheritConfig orgInheritConfig = new OrgInheritConfig();
    orgInheritConfig.setInheritanceType(inheritanceType);
    orgInheritConfig.setEditable(editable);
    orgInheritConfig.setVisible(visible);

    OrgInheritConfig qbeObj = new OrgInheritConfig();
    qbeObj.setOrgId(orgId);
    qbeObj.setConfigName(configName);

    try {
      long updatedEntries = replaceBo(orgInheritConfig, qbeObj, dbConn);
      // Zero means no row exists for this org and name, and more than one means duplicates. Both
      // are reported because the update must hit exactly one row, for example "Updated 2 entries
      // ... Must be exactly 1!". The catch below handles only BoException, so this StatusException
      // reaches the caller directly.
      if (updatedEntries != 1) {
        throw new StatusException("Updated " + updatedEntries + " entries in OrgInheritConfig"
                + " for " + configName + " and org Id " + orgId + ". Must be exactly 1!");
      }
    } catch (BoException ex) {
      throw new StatusException("Cannot not update inherited org config for org '"
              + orgId + "': " + ex.getMessage(), ex);
    }
  }

  public void insertInheritedConfig(@NotNull Long orgId,
                                    @NotNull String configName,
                                    @NotNull Long inheritanceType,
                                    @NotNull Boolean visible,
                                    @NotNull Boolean editable,
                                    Connection dbConn)
      throws StatusException, SQLException {
    Objects.requireNonNull(orgId, "Cannot insert inherited org config. OrgId is null.");
    Objects.requireNonNull(configName, "Cannot insert inherited org config. Config name is null.");
    Objects.requireNonNull(inheritanceType, "Cannot insert inherited org config. OrgInheritance type is null.");
    Objects.requireNonNull(visible, "Cannot insert inherited org config. Visible object type is null.");
    Objects.requireNonNull(editable, "Cannot insert inherited org config. Editable object type is null.");


    OrgInheritConfig newOrgInheritConfig = new OrgInheritConfig();
    newOrgInheritConfig.setOrgId(orgId);
    newOrgInheritConfig.setConfigName(configName);
    newOrgInheritConfig.setInheritanceType(inheritanceType);
    newOrgInheritConfig.setEditable(editable);
    newOrgInheritConfig.setVisible(visible);
    // A new config starts with the copy flag false. As in saveInheritedConfig, the row goes
    // through upsertBo rather than a plain insert.
    newOrgInheritConfig.setHasCopy(Boolean.FALSE);

    try {
      upsertBo(newOrgInheritConfig, dbConn);
    } catch (BoException ex) {
      throw new StatusException("Cannot not insert inherited org config for org '"
              + orgId + "': " + ex.getMessage(), ex);
    }
  }

  /**
   * Stores the config row as it is (insert, or update of the row of its org and config name).
   */
  public void saveInheritedConfig(@NotNull OrgInheritConfig config, Connection dbConn)
      throws BoException, StatusException, SQLException {
    Objects.requireNonNull(config, "Cannot save inherited org config. Config is null.");
    try {
      upsertBo(config, dbConn);
    } catch (LookupException ex) {
      throw new StatusException("Cannot save inherited org config '" + config.getConfigName() + "' for org '"
              + config.getOrgId() + "': " + ex.getMessage(), ex);
    }
  }
}
