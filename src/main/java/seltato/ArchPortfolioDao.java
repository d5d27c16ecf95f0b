package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Data access for archived portfolios (table ArchPortfolio): one row per portfolio handed to the
 * long term archive, with its archive file and the state of its download by the archive.
 */
public class ArchPortfolioDao extends BusinessLogic<ArchPortfolio> {

    public ArchPortfolioDao(AppContext appContext, SecAppServerThread session) {
        super(appContext, session);
    }

    @Override
    protected ArchPortfolio newBo() {
        return new ArchPortfolio();
    }

    /**
     * Inserts a new archived portfolio; with generatedId the database assigns its id, which is set
     * on the object.
     */
    public void save(ArchPortfolio portfolio, Connection connection, boolean generatedId)
            throws SQLException, StatusException, BoException {
        // Clearing the id makes insert take the key the database generates instead of one the
        // caller set.
        if (generatedId) {
            portfolio.setId(null);
        }
        insert(portfolio, connection);
    }

    /**
     * The archived portfolio with the given id, or null.
     *
     * @throws ErrorCodeException 500 when it cannot be read
     */
    public ArchPortfolio findPortfolio(Long id, Connection connection) throws ErrorCodeException {
        // A null id reads nothing and gives null rather than an error.
        if (id == null) {
            return null;
        }
        try {
            return findById(id, connection);
        } catch (SQLException | StatusException e) {
            throw new ErrorCodeException("Cannot read the archived portfolio with ID " + id + ": " + e.getMessage(), 500, e);
        }
    }

    /**
     * The latest archive of a workflow portfolio, or null when it was not archived.
     */
    public ArchPortfolio findByPortfolioId(Long workflowPortfolioId, SecAppServerThread session, Connection connection)
            throws SQLException {
        final ArchPortfolio example = new ArchPortfolio();
        example.setWorkflowPortfolioId(workflowPortfolioId);
        final List<ArchPortfolio> found = findByExample(example, connection);
        // Prefers the entry with the latest archive date. When no entry has a date, the last one
        // found is taken, and an empty result gives null.
        return found.stream().filter(p -> p.getArchiveDate() != null)
                .max(Comparator.comparing(ArchPortfolio::getArchiveDate))
                .orElse(found.isEmpty() ? null : found.get(found.size() - 1));
    }

    public List<ArchPortfolio> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final ArchPortfolio example = new ArchPortfolio();
        example.setOrgId(orgId);
        return findByExample(example, connection);
    }

    public List<ArchPortfolio> findByUserId(Long userId, Connection connection) throws SQLException {
        final ArchPortfolio example = new ArchPortfolio();
        example.setUserId(userId);
        return findByExample(example, connection);
    }

    /**
     * The archived portfolios of an organisation that the archive has not fetched yet.
     */
    public List<ArchPortfolio> findUnfetched(Long orgId, Connection connection) throws SQLException {
        final List<ArchPortfolio> unfetched = new ArrayList<>();
        for (ArchPortfolio portfolio : findByOrgId(orgId, connection)) {
            // A missing fetch count counts as never fetched, the same as zero.
            if (portfolio.getFetchCount() == null || portfolio.getFetchCount().longValue() == 0L) {
                unfetched.add(portfolio);
            }
        }
        return unfetched;
    }

    /**
     * Writes the changed values of an archived portfolio.
     */
    public void update(ArchPortfolio portfolio, Connection connection) throws BoException, StatusException, SQLException {
        try {
            updateBo(portfolio, connection);
        } catch (LookupException e) {
            // A refused lookup during the update surfaces as a BoException that names the
            // portfolio's id.
            throw new BoException(portfolio, "Not allowed to update the archived portfolio with ID "
                    + portfolio.getId() + ": " + e.getMessage());
        }
    }

    public void updatePortfolio(ArchPortfolio portfolio, Connection connection) throws BoException, StatusException, SQLException {
        update(portfolio, connection);
    }

    /**
     * Deletes the archives of a workflow portfolio of an organisation with their documents.
     *
     * @return the number of deleted archived portfolios
     */
    public long deleteArchivePortfolios(Long workflowPortfolioId, Long orgId, Connection connection)
            throws BoException, SQLException, StatusException {
        final ArchPortfolio example = new ArchPortfolio();
        example.setWorkflowPortfolioId(workflowPortfolioId);
        example.setOrgId(orgId);
        // Each portfolio's documents are deleted before the portfolio, so no documents are left
        // behind for a removed portfolio.
        final ArchDocumentDao documentDao = new ArchDocumentDao(context, session);
        // Counts deleted portfolios only; the number of deleted documents is not added.
        long deleted = 0;
        for (ArchPortfolio portfolio : findByExample(example, connection)) {
            final ArchDocument documents = new ArchDocument();
            documents.setArchPortfolioId(portfolio.getId());
            documentDao.deleteBoCount(documents, connection);
            deleted += deleteBo(portfolio, connection);
        }
        return deleted;
    }

    /**
     * Whether archived portfolios may be deleted automatically: the licence must allow the deletion
     * of portfolios.
     */
    public boolean isDeletionEnabled() {
        boolean licensed = this.context.getLicense().isPortfolioDeletionEnabled();
        if (!licensed) {
            Logger.logInfo("Deletion of archived Signature Portal portfolios not started, because it is disabled in the licence.");
        }
        return licensed;
    }

    /**
     * Deletes the archived portfolios of the schedule's organisation, with their documents, that
     * were archived longer ago than the organisation's retention (delArchivedPortfolioDays); no
     * positive retention deletes nothing.
     *
     * @return the number of deleted archived portfolios
     */
    public long deleteExpiredArchivePortfolios(OrgSchedule orgSchedule, Connection connection)
            throws StatusException, SQLException, BoException {
        final Long orgId = orgSchedule.getOrgId();
        final WorkflowConf config;
        try {
            // A configuration that cannot be read aborts with StatusException before anything is
            // deleted.
            config = SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getConfig(orgId);
        } catch (ErrorCodeException e) {
            throw new StatusException("Cannot read the workflow configuration of org with ID '" + orgId + "': " + e.getMessage(), e);
        }
        final Long days = config == null ? null : config.getDelArchivedPortfolioDays();
        // No configuration, no retention, or a retention of zero days or less keeps every
        // portfolio.
        if (days == null || days.longValue() <= 0) {
            return 0;
        }
        // Example: a retention of 30 days gives a cutoff 30 days before now, and older archives
        // are deleted.
        final Date expiredDate = DateUtils.daysFromNow(-days.intValue());
        final ArchPortfolio filter = new ArchPortfolio();
        filter.setOrgId(orgId);
        // Together with the org id, this condition on archiveDate and the cutoff selects the rows
        // to delete.
        filter.addPatternCondition("archiveDate", 9, expiredDate);
        final ArchDocumentDao documentDao = new ArchDocumentDao(context, session);
        long deleted = 0;
        for (ArchPortfolio portfolio : findByExample(filter, connection)) {
            Logger.logVerbose("Remove archived portfolio with ID '" + portfolio.getId() + "' in org with ID '" + orgId
                    + "' archived at " + portfolio.getArchiveDate() + ".");
            final ArchDocument documents = new ArchDocument();
            documents.setArchPortfolioId(portfolio.getId());
            documentDao.deleteBoCount(documents, connection);
            deleted += deleteBo(portfolio, connection);
        }
        // Logs at info level only when something was deleted, so runs with nothing expired stay
        // quiet.
        if (deleted > 0) {
            Logger.logInfo("Deleted " + deleted + " archived portfolios in org with ID '" + orgId + "' archived before " + expiredDate + ".");
        }
        return deleted;
    }
}
