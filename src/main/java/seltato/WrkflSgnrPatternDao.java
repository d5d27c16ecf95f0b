/*
 * Maintains signer patterns that belong to an org. deletePattern first clears the pattern id in
 * WflPfStepSigner and WorkflStepSigner rows. It then reads the pattern's workflow action id,
 * deletes the pattern row and finally deletes that action. insertPattern and updatePattern require
 * the pattern's org id to equal the given org id and check existence by id and org through
 * countRows before writing.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

public class WrkflSgnrPatternDao extends BusinessLogic<WrkflSgnrPattern> {

  public WrkflSgnrPatternDao(final AppContext context,
                             final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WrkflSgnrPattern newBo() {
    return new WrkflSgnrPattern();
  }

  public void deletePattern(@NotNull final Long patternId, final Connection conn)
      throws StatusException, SQLException {
    Objects.requireNonNull(patternId, "Cannot delete signer pattern. Given patternID must not be null.");

    // remove reference in WflPfStepSigner
    final String[] attributes = {"wrkflsgnrpatternid"};

    final WflPfStepSignerDao2 wflPfStepSignerDao = new WflPfStepSignerDao2(context, session);

    // Each replace is limited to this one column: the first object carries the new value null, and
    // the second selects the rows still pointing at patternId.
    WflPfStepSigner pfAttributes = new WflPfStepSigner();
    pfAttributes.setAttributesToUpdate(attributes);
    pfAttributes.setSignerPatternId((Long) null);

    WflPfStepSigner pfAttrValues = new WflPfStepSigner();
    pfAttrValues.setSignerPatternId(patternId);

    try {
      long count = wflPfStepSignerDao.replaceBo(pfAttributes, pfAttrValues, conn);
      // Zero matching rows is not an error; the count is only logged.
      Logger.logVerbose("Updated " + count + " WflPfStepSigner entries in database to remove" +
          " references to signer pattern with ID '" + patternId + "'.");
    } catch (SQLException | BoException | StatusException e) {
      throw new StatusException(
          "Cannot remove reference in WflPfStepSigner to signer pattern with ID '" + patternId + "': "
              + e.getMessage(), e);
    }

    // remove reference in WorkflStepSigner
    final StepSignerDao stepSignerDao = new StepSignerDao(context, session);

    WorkflStepSigner attributesST = new WorkflStepSigner();
    attributesST.setAttributesToUpdate(attributes);
    attributesST.setSignerPatternId((Long) null);

    WorkflStepSigner attrValuesST = new WorkflStepSigner();
    attrValuesST.setSignerPatternId(patternId);

    try {
      long count = stepSignerDao.replaceBo(attributesST, attrValuesST, conn);
      Logger.logVerbose("Updated " + count + " WorkflStepSigner entries in database to remove" +
          " references to signer pattern with ID '" + patternId + "'.");
    } catch (SQLException | BoException | StatusException e) {
      throw new StatusException(
          "Cannot remove reference in WorkflStepSigner to signer pattern with ID '" + patternId + "': "
              + e.getMessage(), e);
    }

    // get workflAction ID
    final Long actionId = this.findById(patternId, conn).getWorkflowActionId();

    // delete pattern from database
    final WrkflSgnrPattern wrkflSgnrPattern = new WrkflSgnrPattern();
    wrkflSgnrPattern.setId(patternId);
    // Reached only after both reference clears succeeded, since either failure throws first; the
    // action id was read just before because the row is gone after this.
    deleteBoCount(wrkflSgnrPattern, conn);

    // delete workflowAction
    AppContext context = AppContext.getInstance();
    SecAppServerThread session = null;
    WorkflowActionDao actionBl = new WorkflowActionDao(context, session);

    actionBl.deleteWorkflowAction(actionId, conn);
  }

  public void insertPattern(@NotNull final WrkflSgnrPattern wrkflSgnrPattern, @NotNull final Long orgId,
                            final Connection conn)
      throws StatusException, SQLException, BoException {
    Objects.requireNonNull(
        wrkflSgnrPattern, "Cannot insert WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
    Objects.requireNonNull(orgId, "Cannot insert WrkflSgnrPattern. Given orgID must not be null.");

    // A pattern whose own org id is null fails here with NullPointerException rather than
    // StatusException.
    if (!wrkflSgnrPattern.getOrgId().equals(orgId)) {
      throw new StatusException(
          "OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Insert process aborted.");
    }

    final WrkflSgnrPattern lookupBo = new WrkflSgnrPattern();
    lookupBo.setId(wrkflSgnrPattern.getId());
    lookupBo.setOrgId(orgId);

    // The lookup also filters by org, so an id already used under another org is not counted as a
    // duplicate here.
    if (wrkflSgnrPattern.getId() != null && countRows(lookupBo, conn) > 0) {
      throw new StatusException("Cannot insert WrkflSgnrPattern. " +
          "WrkflSgnrPattern with ID " + wrkflSgnrPattern.getId() + " and orgID " + orgId + " already exists.");
    }

    // Without an id insertBo is used; with a caller-chosen id insertNewBo is used.
    if (wrkflSgnrPattern.getId() == null) {
      insertBo(wrkflSgnrPattern, conn);
    } else {
      insertNewBo(wrkflSgnrPattern, conn);
    }
  }

  public void updatePattern(@NotNull final WrkflSgnrPattern wrkflSgnrPattern, @NotNull final Long orgId,
                            final Connection conn)
      throws StatusException, SQLException, BoException {
    Objects.requireNonNull(
        wrkflSgnrPattern, "Cannot update WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
    Objects.requireNonNull(orgId, "Cannot update WrkflSgnrPattern. Given orgID must not be null.");

    if (!wrkflSgnrPattern.getOrgId().equals(orgId)) {
      throw new StatusException(
          "OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Update process aborted.");
    }

    final WrkflSgnrPattern wrkflSgnrPatternLookup = new WrkflSgnrPattern();
    wrkflSgnrPatternLookup.setId(wrkflSgnrPattern.getId());
    wrkflSgnrPatternLookup.setOrgId(orgId);

    // A null id is refused before querying; otherwise the pattern must already exist under this
    // org, so id 7 stored for org 2 cannot be updated with orgId 3.
    if (wrkflSgnrPattern.getId() == null || countRows(wrkflSgnrPatternLookup, conn) == 0) {
      throw new StatusException("Cannot update WrkflSgnrPattern. No WrkflSgnrPattern with ID "
          + wrkflSgnrPattern.getId() + " found for org with ID " + orgId + ".");
    }

    // Matches on id and org together, so only this org's row is replaced.
    replaceBo(wrkflSgnrPattern, wrkflSgnrPatternLookup, conn);
  }

  public List<WrkflSgnrPattern> findByOrg(final Long orgId, final Connection conn) throws SQLException {
    final WrkflSgnrPattern wrkflSgnrPattern = new WrkflSgnrPattern();
    wrkflSgnrPattern.setOrgId(orgId);

    return findByExample(wrkflSgnrPattern, conn);
  }
}
