package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfApproval;

public class WorkflPfApprovalService extends BusinessLogic<WorkflPfApproval> {

    public WorkflPfApprovalService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    @Override
    protected WorkflPfApproval newBo() {
      return new WorkflPfApproval();
    }

    /**
     * Returns the WorkflPfApproval object of the given portfolio
     * from DB that has the highest id
     *
     * @param portfolioId requested portfolioId
     * @param conn database connection
     * @return the WorkflPfApproval with the highest id, or null if none exists
     * @throws SQLException
     */
    public WorkflPfApproval findLatestByPortfolioId(@NotNull Long portfolioId, Connection conn) throws SQLException {
        Objects.requireNonNull(portfolioId, "Given portfolio ID must not be null.");
        WorkflPfApproval wPfAExample = new WorkflPfApproval();
                         wPfAExample.setPortfolioId(portfolioId);
        // The highest id counts as the latest. No match gives null.
        return  findByExample(wPfAExample, conn).stream()
                .max(Comparator.comparing(Entity::getId))
                .orElse(null);
    }

    /**
     * Based on the given WorkflPfApproval example object
     * it returns the matching WorkflPfApproval object
     * from DB that has the highest (latest) id.
     * The id of the example is cleared.
     *
     * @param example
     * @param conn
     * @return the WorkflPfApproval with the highest id, or null if none matches
     * @throws SQLException
     */
    public WorkflPfApproval findLatestApproval(@NotNull WorkflPfApproval example, Connection conn) throws SQLException {
        Objects.requireNonNull(example, "Given approval object must not be null.");
        // Clearing the id lets the example match on its other fields alone. The caller's object is
        // changed.
        example.setId((Long) null);
        return  findByExample(example, conn).stream()
                .max(Comparator.comparing(Entity::getId))
                .orElse(null);
    }

    /**
     * Inserts a new WorkflPfApproval into the DB
     * @param WPfApproval
     * @param connection
     * @return id of the new object
     */
    public Long insertApproval(@NotNull WorkflPfApproval WPfApproval, Connection connection) throws StatusException {
        Objects.requireNonNull(WPfApproval, "Given workflow portfolio approval must not be null.");
        try {
            upsertBo(WPfApproval, connection);
        } catch (BoException | SQLException | StatusException e) {
            throw new StatusException("Cannot insert workflow portfolio approval.", e);
        }
        // The returned id is the one upsertBo set on the object.
        return WPfApproval.getId();
    }

    /**
     * Removes all approvals of the portfolio and returns how many were deleted. Only the entries
     * of the latest approval are deleted, and before the approvals themselves.
     */
    public long deleteByPortfolioId(Long key, Connection con) throws StatusException, SQLException {
        // delete the approval data of the portfolio first
        WorkflowApprovDataDao wfApprovDataDao = new WorkflowApprovDataDao(context, session);
        wfApprovDataDao.deleteByPortfolio(key, con);

        WorkflPfApproval wpa = new WorkflPfApproval();
                wpa.setPortfolioId(key);

        // A null key throws NullPointerException here.
        WorkflPfApproval lastApproval = findLatestByPortfolioId(key, con);

        if (lastApproval != null) {
            WPfApprEntriesDao wPfApprEntriesDao = new WPfApprEntriesDao(context, session);
            wPfApprEntriesDao.deleteByApprovalId(lastApproval.getId(), con);
        }

        return deleteBoCount(wpa, con);
    }
}
