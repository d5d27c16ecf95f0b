package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WfPfAnOptPortf;

/**
 * Rows link a portfolio ID to a WfPfAnnotOptions ID.
 */
public class WfPfAnOptPortfDao extends BusinessLogic<WfPfAnOptPortf> {

    public WfPfAnOptPortfDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WfPfAnOptPortf newBo() {
        return new WfPfAnOptPortf();
    }

    /**
     * Deletes all WfPfAnOptPortf entries for the given portfolio.
     * Also deletes the associated WfPfAnnotOptions entries.
     *
     * @param portfolioId The ID of the portfolio.
     * @param ctx The AppContext.
     * @param con The database connection.
     * @return The number of deleted WfPfAnOptPortf entries.
     * @throws SQLException If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public long deletePortfolioOptions(
            @NotNull Long portfolioId, AppContext ctx, Connection con)
            throws SQLException, StatusException {

        Objects.requireNonNull(portfolioId, "Cannot delete WfPfAnOptPortf. PortfolioID is null.");

        WfPfAnOptPortf portfOptions = new  WfPfAnOptPortf();
        portfOptions.setPortfolioId(portfolioId);
        // The link rows are read before they are deleted, because afterwards the option IDs they
        // point to could no longer be found.
        List<WfPfAnOptPortf> portfOptionList = findByExample(portfOptions, con);

        WfPfAnOptPortf deleteData = new WfPfAnOptPortf();
        deleteData.setPortfolioId(portfolioId);
        // The returned count covers only the link rows, not the deleted options.
        long deletedEntries = deleteBoCount(deleteData, con);

        // delete the linked WfPfAnnotOptions entries
        try {
            WfPfAnnotOptionsDao wfPfAnnotOptionsDao = new WfPfAnnotOptionsDao(ctx, null);
            // If an option delete fails, the link rows are already gone. The error is rethrown as
            // a StatusException.
            for (WfPfAnOptPortf row : portfOptionList) {
                wfPfAnnotOptionsDao.deleteOptionById(row.getWfPfAnnotOptionsId(), con);
            }
            return deletedEntries;
        } catch (LookupException | SQLException | StatusException e) {
            throw new StatusException("Error deleting WfPfAnnotOptions objects: " + e.getMessage(), e);
        }
    }

}
