/*
 * Records, for each portfolio and workflow step, how many regular and reminder mails were sent and
 * when the last of each went out. saveReminder looks up the row for the portfolio id and step id
 * through findReminder and fills either the reminder pair or the regular pair from its arguments.
 * It then inserts or replaces that row. find and save are plain delegates.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

public class WrkflPfSgnrRmdrDao extends BusinessLogic<WrkflPfSgnrRmdr> {

  public WrkflPfSgnrRmdrDao(final AppContext context,
                            final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WrkflPfSgnrRmdr newBo() {
    return new WrkflPfSgnrRmdr();
  }

  public WrkflPfSgnrRmdr findReminder(@NotNull final WorkflPortfolio workflPf,
                                      @NotNull final Long wrkflStepId,
                                      final Connection conn)
      throws StatusException {
    Objects.requireNonNull(workflPf,
        "Cannot retrieve WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
    Objects.requireNonNull(wrkflStepId,
        "Cannot retrieve WorkflowPortfolioSignerReminder. Given workflowStepID must not be null.");

    final WrkflPfSgnrRmdr pattern = new WrkflPfSgnrRmdr();
    pattern.setPortfolioId(workflPf.getId());
    pattern.setWorkflowStepId(wrkflStepId);

    try {
      List<WrkflPfSgnrRmdr> wrkflPfSgnrRmdrs = findByExample(pattern, conn);
      // When several rows match, the first in list order is returned; no match gives null.
      return wrkflPfSgnrRmdrs.isEmpty() ? null : wrkflPfSgnrRmdrs.get(0);
    } catch (SQLException e) {
      // Only the SQLException is wrapped here; the null checks above still throw
      // NullPointerException.
      throw new StatusException(
          "Error while getting signer reminder entry for workflow portfolio with ID " + workflPf.getId(),
          e);
    }
  }

  public void saveReminder(@NotNull final WorkflPortfolio workflPf,
                           @NotNull final WorkflPfStep workflowStep,
                           final Date lastRegularMailSentTS,
                           final int numberOfMailsSent,
                           final boolean isReminder,
                           final Connection conn)
      throws StatusException {
    Objects.requireNonNull(workflPf,
        "Cannot create or update WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
    Objects.requireNonNull(workflowStep,
        "Cannot create or update WorkflowPortfolioSignerReminder. Given step must not be null.");

    final WrkflPfSgnrRmdr pattern = new WrkflPfSgnrRmdr();
    pattern.setPortfolioId(workflPf.getId());
    pattern.setWorkflowStepId(workflowStep.getId());

    // findReminder rejects a null step id with NullPointerException, so a step without an id fails
    // here before anything is written.
    final WrkflPfSgnrRmdr existing = findReminder(workflPf, workflowStep.getId(), conn);

    // The flag picks which column pair receives the values: with isReminder true and a count of 2,
    // lastReminderMailSent and reminderMailCount are set while the regular pair stays null.
    if (isReminder) {
      pattern.setLastReminderMailSent(lastRegularMailSentTS);
      pattern.setReminderMailCount(numberOfMailsSent);
    } else {
      pattern.setLastRegularMailSent(lastRegularMailSentTS);
      pattern.setRegularMailCount(numberOfMailsSent);
    }

    if (existing == null) {
      insertReminder(pattern, conn);
    } else {
      // Carries over the stored count of the other kind, because updateReminder would otherwise
      // turn its null into 0; a stored regularMailCount of 5 survives a reminder save this way.
      if (pattern.getRegularMailCount() == null) {
        pattern.setRegularMailCount(existing.getRegularMailCount());
      }
      if (pattern.getReminderMailCount() == null) {
        pattern.setReminderMailCount(existing.getReminderMailCount());
      }
      updateReminder(pattern, conn);
    }
  }

  private final void insertReminder(@NotNull final WrkflPfSgnrRmdr wpsr,
                                    final Connection conn)
      throws StatusException {
    Objects.requireNonNull(wpsr, "Cannot insert WorkflowPortfolioSignerReminder. Given pattern must not be null.");

    // A new row starts the untouched count at 0, so the first reminder save yields
    // regularMailCount 0; the defaults are written into the caller's object.
    if (wpsr.getRegularMailCount() == null) {
      wpsr.setRegularMailCount(0);
    }
    if (wpsr.getReminderMailCount() == null) {
      wpsr.setReminderMailCount(0);
    }

    try {
      insertBo(wpsr, conn);
    } catch (BoException | StatusException | SQLException e) {
      throw new StatusException(
          "Error while inserting WrkflPfSgnrRmdr entry: " + wpsr, e);
    }
  }

  private final void updateReminder(@NotNull final WrkflPfSgnrRmdr wpsr,
                                    final Connection conn)
      throws StatusException {
    Objects.requireNonNull(wpsr, "Cannot update WorkflowPortfolioSignerReminder. Given pattern must not be null.");

    if (wpsr.getRegularMailCount() == null) {
      wpsr.setRegularMailCount(0);
    }
    if (wpsr.getReminderMailCount() == null) {
      wpsr.setReminderMailCount(0);
    }

    // Selects the row by portfolio id and step id only; wpsr supplies the values written.
    final WrkflPfSgnrRmdr replacer = new WrkflPfSgnrRmdr();
    replacer.setPortfolioId(wpsr.getPortfolioId());
    replacer.setWorkflowStepId(wpsr.getWorkflowStepId());

    try {
      replaceBo(wpsr, replacer, conn);
    } catch (BoException | StatusException | SQLException e) {
      throw new StatusException(
          "Error while updating WrkflPfSgnrRmdr entry: " + wpsr, e);
    }
  }

  public WrkflPfSgnrRmdr find(@NotNull final WorkflPortfolio workflPf, @NotNull final Long wrkflStepId,
                              final Connection conn)
      throws StatusException {
    return findReminder(workflPf, wrkflStepId, conn);
  }

  public void save(@NotNull final WorkflPortfolio workflPf, @NotNull final WorkflPfStep workflowStep,
                   final Date lastRegularMailSentTS, final int numberOfMailsSent, final boolean isReminder,
                   final Connection conn)
      throws StatusException {
    saveReminder(workflPf, workflowStep, lastRegularMailSentTS, numberOfMailsSent, isReminder, conn);
  }
}
