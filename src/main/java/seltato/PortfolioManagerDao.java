package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

/**
 * Data access for WorkflPfManager rows: the users and groups that manage one portfolio.
 */
public class PortfolioManagerDao extends BusinessLogic<WorkflPfManager> {

  public PortfolioManagerDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfManager newBo() {
    return new WorkflPfManager();
  }

  /**
   * All managers of one portfolio.
   */
  @NotNull
  public List<WorkflPfManager> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    WorkflPfManager pattern = new WorkflPfManager();
    pattern.setPortfolioId(portfolioId);
    return findByExample(pattern, con);
  }

  @NotNull
  public List<WorkflPfManager> findByPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    // Same as findByPortfolioId.
    return findByPortfolioId(portfolioId, con);
  }

  @NotNull
  public List<WorkflPfManager> listByPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    // Same as findByPortfolioId.
    return findByPortfolioId(portfolioId, con);
  }

  /**
   * Saves by deleting and re-inserting, like WorkflowObserverDao.save. More than one matching row
   * aborts without any change.
   */
  public void save(@NotNull WorkflPfManager manager, @NotNull Connection con)
      throws DatabaseException2, StatusException, SQLException {
    // Counted before any change, so more than one row throws with nothing deleted.
    long count = countRows(manager, con);
    if (count > 1) {
      throw new StatusException("Cannot save portfolio manager " + manager + ": found too many rows in database.");
    } else if (count == 1) {
      // The delete is not undone when the upsert below fails; the caller has to roll back.
      deleteBoCount(manager, con);
    }
    try {
      upsertBo(manager, con);
    } catch (BoException e) {
      throw new DatabaseException2("Cannot save portfolio manager " + manager + ": " + e.getMessage(), 0, e);
    }
  }

  /**
   * Adds one manager row.
   */
  public void insertManager(@NotNull WorkflPfManager manager, @NotNull Connection con)
      throws BoException, StatusException, SQLException {
    upsertBo(manager, con);
  }

  /**
   * Makes the user, group or contact group of a signer a manager of the portfolio, unless it
   * already is one.
   */
  public void insertSigner(@NotNull WflPfStepSigner signer, @NotNull Long portfolioId, @NotNull Connection con)
      throws StatusException, SQLException {
    WorkflPfManager manager = new WorkflPfManager();
    manager.setPortfolioId(portfolioId);
    manager.setUserIdId(signer.getUserIdId());
    manager.setUserGroupId(signer.getUserGroupId());
    manager.setGenericUserGroupId(signer.getGenericUserGroupId());
    manager.setContactDirGroupId(signer.getContactDirGroupId());
    // The pattern holds the portfolio and the four ids copied from the signer; a match leaves the
    // table unchanged.
    if (countRows(manager, con) > 0) {
      return;
    }
    try {
      upsertBo(manager, con);
    } catch (BoException e) {
      throw new StatusException("Cannot add signer as manager of portfolio " + portfolioId + ": " + e.getMessage(), e);
    }
  }

  public void deleteManagers(@NotNull Long portfolioId, @NotNull Connection con) throws StatusException, SQLException {
    // The number of deleted rows is dropped here; deleteByPortfolioId returns it.
    deleteByPortfolioId(portfolioId, con);
  }

  public long deleteByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws StatusException, SQLException {
    WorkflPfManager pattern = new WorkflPfManager();
    pattern.setPortfolioId(portfolioId);
    return deleteBoCount(pattern, con);
  }

  /**
   * Deletes the one row that matches the example. No row or several rows raise a BoException and
   * nothing is left changed by the caller's rollback.
   */
  public long deleteByExample(@NotNull WorkflPfManager manager, @NotNull Connection con)
      throws BoException, StatusException, SQLException {
    // The deletion happens before the count is checked, so on zero or several rows only the
    // caller's rollback restores them.
    long count = deleteBoCount(manager, con);
    if (count != 1) {
      throw new BoException("Expected to delete one portfolio manager, deleted " + count + ": " + manager);
    }
    return count;
  }
}
