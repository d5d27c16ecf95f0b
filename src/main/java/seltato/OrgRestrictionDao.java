package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgRestriction;

/**
 * Business logic for the org restriction entities {@link welroren.bo.OrgRestriction}.
 */
public class OrgRestrictionDao extends BusinessLogic<OrgRestriction> {
  /**
   * Create new businesslogic for the 'OrgRestriction' business object.
   */
  public OrgRestrictionDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected OrgRestriction newBo() {
    return new OrgRestriction();
  }

  /**
   * Get the OrgRestriction of an org, or a default one if none is stored.
   */
  @NotNull
  public OrgRestriction getRestriction(@NotNull Long orgId, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot get OrgRestriction. OrgID is null.");
    OrgRestriction restrictions = findRestriction(orgId, dbConn);
    if (restrictions != null) {
      return restrictions;
    }
    return defaultRestriction(orgId);
  }

  @Nullable
  public OrgRestriction findRestriction(@NotNull Long orgId, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot get OrgRestriction. OrgID is null.");
    OrgRestriction restrictionQbe = new OrgRestriction();
    restrictionQbe.setOrgId(orgId);
    List<OrgRestriction> restrictions = findByExample(restrictionQbe, dbConn);
    if (CollectionUtils.isNotEmpty(restrictions)) {
      return getSingle(restrictions, "OrgRestriction", orgId);
    } else {
      return null;
    }
  }

  /**
   * Create or update the OrgRestriction. It will lookup the provided entity's orgId to find out whether the entry existed
   * already and needs an update or not.
   */
  @NotNull
  public OrgRestriction saveRestriction(@NotNull OrgRestriction restriction, Connection dbConn)
      throws SQLException, BoException, StatusException {
    Objects.requireNonNull(restriction, "Cannot create or update OrgRestriction. OrgRestriction is null.");
    Objects.requireNonNull(restriction.getOrgId(), "Cannot create or update OrgRestriction. OrgId in OrgRestriction is null.");
    Logger.logVerbose("Create or update OrgRestriction " + restriction);
    // See whether we need to update or insert the new OrgRestr
    OrgRestriction restrQbe = new OrgRestriction();
    restrQbe.setOrgId(restriction.getOrgId());
    // Row existence decides between the update and insert paths. Only orgId is used for that test.
    if (countRows(restrQbe, dbConn) > 0) {
      Logger.logVerbose("Update the OrgRestriction.");
      // Update OrgRestriction. OrgId must not be updated.
      OrgRestriction replaceObj = BusinessLogic.copyBoAttributes(restriction, new OrgRestriction(), null);
      replaceObj.setOrgId(null);
      // Settings are set on the replacement from the given restriction after the attribute copy.
      replaceObj.setSettings(restriction.getSettings());
      long affectedRows = replaceBo(replaceObj, restrQbe, dbConn);
      // Anything other than exactly one updated row is an error.
      if (affectedRows != 1) {
        throw new StatusException("Can't update OrgRestriction for orgId " + restriction.getOrgId()
            + " because there are " + affectedRows + " rows that would be updated.");
      }
    } else {
      Logger.logVerbose("Insert the OrgRestriction.");
      // The insert path writes the given object itself.
      upsertBo(restriction, dbConn, false);
    }
    return restriction;
  }

  @NotNull
  private static OrgRestriction defaultRestriction(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot create default OrgRestriction. OrgID is null.");
    OrgRestriction defaults = new OrgRestriction();
    defaults.setOrgId(orgId);
    return defaults;
  }
}
