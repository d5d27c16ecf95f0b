/*
 * Reads and writes the observer rows of portfolios on the connection the caller passes in. Lookups
 * build an example object and match rows against it. save and insertSigner count matching rows
 * first: save refuses more than one match, replaces a single match by deleting and upserting it,
 * and inserts when there is none, while insertSigner leaves an existing match alone.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfObserver;

/**
 * Data access for WorkflPfObserver rows: the users and groups that observe one portfolio.
 */
public class PortfolioObserverDao extends BusinessLogic<WorkflPfObserver> {

  public PortfolioObserverDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfObserver newBo() {
    return new WorkflPfObserver();
  }

  /**
   * All observers of one portfolio.
   */
  @NotNull
  public List<WorkflPfObserver> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    // Only the portfolio id is set on the example, so every observer row of that portfolio is
    // returned.
    WorkflPfObserver pattern = new WorkflPfObserver();
    pattern.setPortfolioId(portfolioId);
    return findByExample(pattern, con);
  }

  /**
   * The observer rows that match the given example.
   */
  @NotNull
  public List<WorkflPfObserver> findByObserver(@NotNull WorkflPfObserver pattern, @NotNull Connection con) throws SQLException {
    return findByExample(pattern, con);
  }

  @NotNull
  public List<WorkflPfObserver> findByPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    return findByPortfolioId(portfolioId, con);
  }

  @NotNull
  public List<WorkflPfObserver> listByPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
    return findByPortfolioId(portfolioId, con);
  }

  /**
   * Saves by deleting and re-inserting, like WorkflowObserverDao.save. More than one matching row
   * aborts without any change.
   */
  public void save(@NotNull WorkflPfObserver observer, @NotNull Connection con)
      throws DatabaseException2, StatusException, SQLException {
    // The count comes before any write, so a save that finds two or more matches throws without
    // having changed anything.
    long count = countRows(observer, con);
    if (count > 1) {
      throw new StatusException("Cannot save portfolio observer " + observer + ": found too many rows in database.");
    } else if (count == 1) {
      // With exactly one match, that row is deleted and then written again from the given object.
      // With no match, the upsert alone adds the row.
      deleteBoCount(observer, con);
    }
    try {
      upsertBo(observer, con);
    } catch (BoException e) {
      throw new DatabaseException2("Cannot save portfolio observer " + observer + ": " + e.getMessage(), 0, e);
    }
  }

  /**
   * Makes the user, group or contact group of a signer an observer of the portfolio, unless it
   * already is one.
   */
  public void insertSigner(@NotNull WflPfStepSigner signer, @NotNull Long portfolioId, @NotNull Connection con)
      throws StatusException, SQLException {
    // All four ids are copied from the signer, null ones included, so the duplicate check matches
    // the signer's full combination of user and groups.
    WorkflPfObserver observer = new WorkflPfObserver();
    observer.setPortfolioId(portfolioId);
    observer.setUserIdId(signer.getUserIdId());
    observer.setUserGroupId(signer.getUserGroupId());
    observer.setGenericUserGroupId(signer.getGenericUserGroupId());
    observer.setContactDirGroupId(signer.getContactDirGroupId());
    // A second call for the same signer and portfolio counts 1 here and returns, so no duplicate
    // row is added.
    if (countRows(observer, con) > 0) {
      return;
    }
    try {
      upsertBo(observer, con);
    } catch (BoException e) {
      throw new StatusException("Cannot add signer as observer of portfolio " + portfolioId + ": " + e.getMessage(), e);
    }
  }

  public long deleteByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws StatusException, SQLException {
    // Returns the number of deleted rows, which is 0 when the portfolio has no observers.
    WorkflPfObserver pattern = new WorkflPfObserver();
    pattern.setPortfolioId(portfolioId);
    return deleteBoCount(pattern, con);
  }
}
