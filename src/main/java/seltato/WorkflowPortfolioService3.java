package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Service for working with workflow portfolios.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPortfolioService3 implements WorkflowTemplateRepository
{
    @Injectable
    private Connection connection;
    @Injectable
    private WorkflowTemplateRepository2 templateRepository;

    /**
     * Copies the managers referenced by the workflow template to the given portfolio.
     * <p>
     * The method accepts not only the managers from the workflow, but also additional managers that are added to the
     * portfolio as well.
     *
     * @param workflowTemplateId ID of the Workflow template of which to copy the managers.
     * @param portfolioId        ID of the portfolio in which to define the new manager-portfolio relationships.
     * @param managers           List of additional managers.
     * @see WorkflowManager
     * @see WorkflPfManager
     */
    @Override
    public void setWorkflowManagers(Long workflowTemplateId, Long portfolioId, List<WorkflowManager> managers)
            throws SQLException, ErrorCodeException
    {
        WorkflowManager wfManager = new WorkflowManager();
        wfManager.setWorkflowTemplateId(workflowTemplateId);
        // find all managers referenced by the workflow
        List<WorkflowManager> mgrFilter = new ArrayList<>(ServiceLocator
                .getInstance(WorkflowManagerDao.class)
                .findByExample(wfManager, connection));

        // add all managers that were provided explicitly
        if (CollectionUtils.isNotEmpty(managers)) {
            if (mgrFilter.isEmpty()) {
                // The caller's list is used as is here. That is fine because it is only read
                // through the stream below and is never changed.
                mgrFilter = managers;
            } else {
                // mgrFilter is a fresh ArrayList copy of the DAO result, so adding to it does not
                // change the DAO's list.
                mgrFilter.addAll(managers);
            }
        }

        // create a new portfolio manager for every workflow or additional manager
        if (CollectionUtils.isNotEmpty(mgrFilter)) {
            // distinct() drops duplicates only where WorkflowManager.equals treats them as equal,
            // so a manager found on the template and also passed in explicitly gets one portfolio
            // row only if equals matches them.
            for (WorkflowManager mgr : mgrFilter.stream().distinct().collect(Collectors.toList())) {
                WorkflPfManager pfManager = new WorkflPfManager();
                EntityMapper.copyAll(mgr, pfManager);

                // The portfolio ID is set after copyAll so that it is not overwritten by any value
                // copied from the template manager.
                pfManager.setPortfolioId(portfolioId);
                try {
                    // Each save goes through the shared connection. If a later save fails, rows
                    // saved earlier in the loop stay unless the caller rolls back.
                    ServiceLocator.getInstance(PortfolioManagerDao.class).save(pfManager, connection);
                } catch (DatabaseException2 | StatusException | SQLException e) {
                    throw new ErrorCodeException("Cannot copy workflow manager to portfolio manager", e);
                }
            }
        }
    }

    /**
     * Copies the observers referenced by the workflow template to the given portfolio.
     * <p>
     * In addition to all observers referenced by WorkflowObserver records, the list of explicitly provided observers
     * are added to the new portfolio.
     *
     * @param wfTemplateId ID of the Workflow template of which to copy the observers.
     * @param portfolioId  ID of the portfolio in which to define the new observer-portfolio relationships.
     * @param observers    List of additional observers.
     * @throws SQLException If the operation fails on the database side.
     * @see WorkflowObserver
     * @see WorkflPfObserver
     */
    @Override
    public void setWorkflowObservers(@NotNull Long wfTemplateId, @NotNull Long portfolioId, @NotNull List<WorkflowObserver> observers)
            throws SQLException, ErrorCodeException
    {
        WorkflowObserver wfObserver = new WorkflowObserver();
        wfObserver.setWorkflowTemplateId(wfTemplateId);
        List<WorkflowObserver> obsFilter = new ArrayList<>(ServiceLocator
                .getInstance(WorkflowObserverDao.class)
                .findByExample(wfObserver, connection));
        // Unlike setWorkflowManagers, this needs a non-null observers list, because addAll throws
        // NullPointerException on null.
        obsFilter.addAll(observers);

        // create one portfolio observer for each distinct observer record
        if (CollectionUtils.isNotEmpty(obsFilter)) {
            // Duplicates are removed by WorkflowObserver.equals, so the same observer from the
            // template and from the argument gives one portfolio row.
            for (WorkflowObserver observer : obsFilter.stream().distinct().collect(Collectors.toList())) {
                WorkflPfObserver pfObserver = new WorkflPfObserver();
                EntityMapper.copyAll(observer, pfObserver);

                // Set after copyAll so the target portfolio wins over any copied value.
                pfObserver.setPortfolioId(portfolioId);
                try {
                    ServiceLocator.getInstance(PortfolioObserverDao.class).save(pfObserver, connection);
                } catch (DatabaseException2 | StatusException | SQLException e) {
                    throw new ErrorCodeException("Error while copying observer information from workflow to portfolio: ", e);
                }
            }
        }
    }

    @Override
    public WorkflowTemplate getWorkflowTemplate(Long wfId, Long partnerId)
            throws SQLException, ErrorCodeException
    {
        if (wfId == null) {
            // A null ID is rejected as a client error (400) before the cache or the DAO is used.
            throw new ErrorCodeException("Cannot get workflow. Workflow template ID is null.", 400);
        }
        // The cache is requested per class, so entries are shared by all lookups made through this
        // service.
        Cache<Long, WorkflowTemplate> cache = CacheManager.getInstance().requestCache(
                getClass(), Long.class, WorkflowTemplate.class);
        WorkflowTemplate cached = cache.get(wfId);
        if (cached != null && BooleanUtils.equalsNullSafe(cached.getPartnerId(), partnerId)) {
            return cached;
        }
        WorkflowTemplate tpl;
        try {
            tpl = ServiceLocator.getInstance(WorkflowTemplateDao.class).findById(wfId, connection);
        } catch (StatusException ex) {
            throw new ErrorCodeException("Did not find workflow/workflow template with ID '" + wfId + "': " + ex.getMessage(), ex);
        }
        if (tpl == null) {
            throw new ErrorCodeException("Did not find workflow/workflow template with ID '" + wfId + "'.");
        }
        // A template owned by another partner is rejected with 403.
        if (!BooleanUtils.equalsNullSafe(tpl.getPartnerId(), partnerId)) {
            throw new ErrorCodeException("Cannot get workflow template with ID '" + wfId + ".", 403);
        }
        // A template is cached only after it has been found and has passed the partner check.
        cache.put(wfId, tpl);
        return tpl;
    }

    /**
     * Requests multiple {@link WorkflowTemplate workflow templates} at once.
     *
     * @param workflowTemplateIds The IDs of the workflow templates to be returned. Must not be {@code null}.
     * @return The workflow templates requested.
     * @throws ErrorCodeException If the operation fails on the database side.
     * @see WorkflowTemplate
     */
    @Override
    @NotNull
    public List<WorkflowTemplate> getWorkflowTemplates(@NotNull final Set<Long> workflowTemplateIds) throws ErrorCodeException
    {
        // Fails fast with NullPointerException instead of handing null to the repository.
        Objects.requireNonNull(workflowTemplateIds, "WorkflowTemplateIds must not be null.");
        try {
            return templateRepository.getWorkflowTemplates(workflowTemplateIds);
        } catch (DataAccessException ex) {
            throw new ErrorCodeException("Could not read Workflows with the specified IDs from the database: " + ex.getMessage(), ex);
        }
    }
}
