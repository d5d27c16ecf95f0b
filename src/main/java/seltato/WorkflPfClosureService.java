/*
 * Reads and deletes the WorkflPfClosure rows of one portfolio, optionally narrowed by the two
 * flags, by passing example objects to findByExample and deleteBoCount.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfClosure;

public class WorkflPfClosureService extends BusinessLogic<WorkflPfClosure> {

    @Override
    protected WorkflPfClosure newBo() {
      return new WorkflPfClosure();
    }

    public WorkflPfClosureService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    public long deleteByPortfolioId(Long portfolioId, Connection con) throws StatusException, SQLException {
        // A null portfolio id throws before the delete. The return value is the number of rows
        // deleted, which may be 0.
        if (portfolioId == null) {
            throw new StatusException("Cannot delete entries from WorkflPfClosure. Portfolio ID is null.");
        }
        WorkflPfClosure closure = new WorkflPfClosure();

        closure.setPortfolioId(portfolioId);

        return deleteBoCount(closure, con);
    }

    public List<WorkflPfClosure> getClosuresByPortfolioId(Long portfolioId, Connection con) throws StatusException, SQLException {
        // Passing null for both flags leaves them unset on the example, so only the portfolio id
        // is set.
        return findClosures(portfolioId, null, null, con);
    }

    public @NotNull List<WorkflPfClosure> findClosures(Long portfolioId, Boolean flag1, Boolean flag2, Connection con) throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get entries from WorkflPfClosure. Portfolio ID is null.");
        }
        WorkflPfClosure closure = new WorkflPfClosure();

        closure.setPortfolioId(portfolioId);
        // Only non-null flags are set. For example, findClosures(7, true, null, con) builds an
        // example with portfolio id 7 and flag1 true.
        if (flag1 != null) {
            closure.setFlag1(flag1);
        }
        if (flag2 != null) {
            closure.setFlag2(flag2);
        }

        return findByExample(closure, con);
    }
}
