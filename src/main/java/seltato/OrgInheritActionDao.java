/*
 * Stores and reads OrgInheritAction rows for one org through the query-by-example helpers of
 * BusinessLogic. Loading and deleting use a fresh OrgInheritAction with only the org ID set as the
 * example, while saving hands a complete row to upsertBo. Each method works on the caller's
 * connection and opens none of its own.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritAction;

public class OrgInheritActionDao extends BusinessLogic<OrgInheritAction> {
  /**
   * Create new businesslogic for the 'OrgInheritAction' business object.
   */
  public OrgInheritActionDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected OrgInheritAction newBo() {
    return new OrgInheritAction();
  }

  /**
   * Load the inherited actions of the given org.
   */
  @NotNull
  public Set<OrgInheritAction> loadInheritedOrgActions(@NotNull Long orgId, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot load inherited org actions. OrgId is null.");
    OrgInheritAction inheritedAction = new OrgInheritAction();
    inheritedAction.setOrgId(orgId);
    // Copying into a HashSet drops rows that are equal by the business object's equals and gives
    // no ordering; an org without rows yields an empty set.
    return new HashSet<>(findByExample(inheritedAction, dbConn));
  }

  public long deleteInheritedOrgActions(@NotNull Long orgId, Connection dbConn)
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot delete inherited org actions. OrgId is null.");
    OrgInheritAction inheritedAction = new OrgInheritAction();
    inheritedAction.setOrgId(orgId);
    // Returns the number of removed rows, which is zero when the org had none.
    return deleteBoCount(inheritedAction, dbConn);
  }

  /**
   * Stores the action row as it is (insert, or update of the row of its org and action name).
   */
  public void saveInheritedAction(@NotNull OrgInheritAction action, Connection dbConn)
      throws BoException, StatusException, SQLException {
    Objects.requireNonNull(action, "Cannot save inherited org action. Action is null.");
    try {
      upsertBo(action, dbConn);
    } catch (LookupException ex) {
      throw new StatusException("Cannot save inherited org action '" + action.getActionName() + "' for org '"
              + action.getOrgId() + "': " + ex.getMessage(), ex);
    }
  }
}
