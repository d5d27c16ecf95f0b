/*
 * Data access for WorkflowPreset rows. The menu query manages its own connection, while insert and
 * update use the caller's connection and first check by ID whether a row exists: insert refuses an
 * ID that is already present, and update refuses one that is absent or null.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowPreset;

@ServiceBinding(WorkflowPresetService2.class)
public class WorkflowPresetDao extends BusinessLogic<WorkflowPreset> {

  @ServiceBinding(WorkflowPresetService2.class)
  public WorkflowPresetDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowPreset newBo() {
    return new WorkflowPreset();
  }

  /**
   * The active presets of the organization for the menu, in the order of their menu item index: the direct
   * signature presets or the workflow presets, with the given show-in-menu flag.
   */
  @NotNull
  public List<WorkflowPreset> findForMenu(boolean directSignature, Boolean showMenuItem, @NotNull Long orgId)
      throws SQLException, StatusException {
    Objects.requireNonNull(orgId, "Cannot load the workflow presets for the menu. OrgId is null.");
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    pattern.setActive(Boolean.TRUE);
    pattern.setDirectSignature(Boolean.valueOf(directSignature));
    pattern.setShowMenuItem(showMenuItem);
    pattern.setSortOrder("menuItemIndex asc");
    // Unlike the other methods, this one opens its connection itself. The commit runs only after a
    // successful read, and the finally block closes the connection even when findByExample throws.
    Connection connection = context.openConnection();
    try {
      List<WorkflowPreset> presets = findByExample(pattern, connection);
      context.commit(connection);
      return presets;
    } finally {
      context.closeConnection(connection);
    }
  }

  public void insert(@NotNull WorkflowPreset preset, Connection con)
      throws StatusException, BoException, SQLException {
    Objects.requireNonNull(preset,
        "Cannot insert WorkflowPreset. Given WorkflowPreset must not be null.");

    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setId(preset.getId());

    // The duplicate check runs only for a preset that carries an ID; a preset with a null ID skips
    // it.
    if (preset.getId() != null) {
      long rows = countRows(pattern, con);
      if (rows > 0L) {
        throw new StatusException("Cannot insert WorkflowPreset. WorkflowPreset with ID '"
            + preset.getId() + "' already exists in database.");
      }
    }

    // A preset without an ID goes through upsertBo, and one with a checked, unused ID goes through
    // insertNewBo.
    if (preset.getId() == null) {
      upsertBo(preset, con);
    } else {
      insertNewBo(preset, con);
    }
  }

  public long update(@NotNull WorkflowPreset preset, Connection con)
      throws StatusException, BoException, SQLException {
    Objects.requireNonNull(preset,
        "Cannot update WorkflowPreset. Given WorkflowPreset must not be null.");

    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setId(preset.getId());

    // A null ID and a count of zero both fall through to the exception below. For an existing row,
    // replaceBo uses the ID-only pattern to pick the row, and its count is returned.
    if (preset.getId() != null) {
      long rows = countRows(pattern, con);
      if (rows != 0L) {
        long numRowsModified = replaceBo(preset, pattern, con);
        return numRowsModified;
      }
    }
    throw new StatusException("Cannot update WorkflowPreset. WorkflowPreset with ID '"
        + preset.getId() + "' does not exist in database.");
  }

}
