/*
 * Reads, reorders, updates and deletes the steps of a workflow portfolio through query-by-example.
 * Each method fills a fresh WorkflPfStep with the fields to match (portfolio, processed, deleted,
 * ordering, row limit) and passes it to findByExample, or pairs a values object with a condition
 * object for replaceBo. Most finders order by workflowIndex and set deleted=false, which leaves
 * out the steps that deactivate flags as deleted. Hard deletion runs deleteAssociatedObjects
 * first, so dependent signer, access, annotation, reminder, form, doc check, message and revision
 * rows go before the step rows, and workflow actions, when they are removed, go last. Every
 * database call runs on the Connection passed in by the caller.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

public class WorkflPfStepDao2 extends BusinessLogic<WorkflPfStep> {
    
    public WorkflPfStepDao2(AppContext appContext, SecAppServerThread   secAppServerThread) {
        super (appContext, secAppServerThread);
    }

    @Override
    protected WorkflPfStep newBo() {
        return new WorkflPfStep();
    }
    
    /** Delete all workflow steps of a workflow portfolio and if required also all of their
     * associated actions. */
    public void deleteByPortfolio(Long workflPortfolioId, boolean withActions, Connection con)
            throws StatusException, SQLException {
        // Null is rejected with StatusException before any query runs.
        if (workflPortfolioId == null) {
            throw new StatusException("Cannot delete entries from WorkflPfStep. Portfolio ID is null.");
        }

        // id and workflowActionId are the two fields read from the result below: step IDs for the
        // dependent rows and action IDs for the optional action deletion.
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setId(1L);
        pattern.setWorkflowActionId(1L);

        WorkflPfStep bo = new WorkflPfStep();
        bo.setPortfolioId(workflPortfolioId);
        bo.setOrCondition(pattern);
        List<WorkflPfStep> steps = this.findByExample(bo, con);

        // When there are no steps, nothing is deleted, not even actions, and the method returns
        // without error.
        if (steps.isEmpty()) {
            Logger.logVerbose("Did not find any workflow portfolio step for portfolio with ID '"
                        + workflPortfolioId + "'.");
            return;
        }

        // Collected into a set, so a step ID seen twice is handled once; null IDs are dropped.
        Set<Long> stepIDs = steps.stream().map(Entity::getId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Logger.logVerbose("Delete in portfolio with ID '" + workflPortfolioId + "' workflow portfolio steps: " + stepIDs);

        try {
            // Dependent rows are deleted while their step rows still exist. A BoException is
            // rewrapped as StatusException, while SQLException passes through unchanged.
            this.deleteAssociatedObjects(stepIDs, con);
        }
        catch (BoException ex) {
            throw new StatusException("Cannot delete assiciated objects: " + ex.getMessage(), ex);
        }
        // The fresh pattern carries only portfolioId, so the step rows are deleted by portfolio
        // rather than by the IDs collected above, and the call returns the count.
        bo = new WorkflPfStep();
        bo.setPortfolioId(workflPortfolioId);
        long deleted = this.deleteBoCount(bo, con);
        Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfStep in portfolio with ID "
                            + workflPortfolioId);

        if (!withActions) {
            return;
        }

        // Action IDs come from the steps list read before the delete, since the step rows no
        // longer exist at this point. Steps without an action are skipped.
        List<Long> actionIDs = steps.stream().map(WorkflowStep::getWorkflowActionId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        WorkflowActionDao dao = new WorkflowActionDao(this.context, this.session);
        for(Long id : actionIDs) {
            dao.deleteWorkflowAction(id, con);
        }
    }

    /** Delete a single workflow step without changing the order of the steps. This method
     * also deletes the workflow action of this step.
     * @param workflPfStepId the workflow step ID to be removed
     */
    public void deleteStep(Long workflPfStepId, Connection con) throws StatusException, SQLException, BoException {
        if (workflPfStepId == null) {
            throw new StatusException("Cannot delete workflow step. Workflow step id is null.");
        }
        // Wraps the ID in a one-element list so that single and batch deletion share one path.
        List<Long> stepIds = CollectionUtils.newList(workflPfStepId);
        this.deleteSteps(stepIds, con);
    }

    /** Delete a list of workflow steps without changing the order of the steps. This method
     * also deletes the workflow actions of these steps.
     * @param stepIds the list of workflow step IDs
     */
    public void deleteSteps(List<Long> stepIds, Connection con) throws StatusException, SQLException, BoException {
        if (stepIds == null) {
            throw new StatusException("Cannot delete workflow step. Workflow step id list is null.");
        }
        // An empty list returns at once without touching the database, unlike null, which is an
        // error.
        if(CollectionUtils.isNullOrEmpty(stepIds)) return;

        List<Long> workflowActionIdsToDelete = new ArrayList<>(stepIds.size());

        // Only workflowActionId is read from the loaded rows.
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setWorkflowActionId(1L);

        // The first pass reads every step before anything is deleted, so one missing ID aborts
        // with StatusException while no row has been removed yet. The first match's action ID is
        // kept, even when it is null.
        for (Long stepId : stepIds) {
            WorkflPfStep bo = new WorkflPfStep();
            bo.setId(stepId);
            bo.setOrCondition(pattern);
            List<WorkflPfStep> steps = this.findByExample(bo, con);
            if (steps.isEmpty()) {
                throw new StatusException("Did not find any workflow steps with ID '" + stepId + "'.");
            }

            Long workflowActionId = steps.get(0).getWorkflowActionId();
            workflowActionIdsToDelete.add(workflowActionId);
        }
        // Dependent rows for all IDs go before any step row.
        this.deleteAssociatedObjects(stepIds, con);

        // Each step row is deleted by its ID alone.
        for (Long stepId : stepIds) {
            WorkflPfStep bo = new WorkflPfStep();
            bo.setId(stepId);
            this.deleteBo(bo, con);
        }

        // Actions go last, after the steps that referenced them are gone. Their IDs were captured
        // in the first pass because the step rows can no longer be read here.
        WorkflowActionDao workflowActionDao = new WorkflowActionDao(this.context, this.session);
        for (Long id : workflowActionIdsToDelete) {
            workflowActionDao.deleteWorkflowAction(id, con);
        }
    }

    /**
     * For each step ID, deletes the rows of other tables keyed by that step, each through its own
     * DAO on the same connection, and logs the counts. Signers for all IDs are removed in one
     * call, and the other tables are handled per ID inside the loop.
     */
    private final void deleteAssociatedObjects(Collection<Long> ids, Connection con) throws StatusException, SQLException, BoException, AnnotationFieldException, QbePatternConditionException {
        DocAccessDao docAccessDao = new DocAccessDao(this.context, this.session);
        WflPfStepSignerDao2 signerDao2 = new WflPfStepSignerDao2(this.context, this.session);
        WflPfDocSigAnnotDao annotationDao = new WflPfDocSigAnnotDao(this.context, this.session);
        WrkflPfSgnrRmdrDao signerReminderDao = new WrkflPfSgnrRmdrDao(this.context, this.session);
        FormWorkflPfStepDao2 formWorkflDao = new FormWorkflPfStepDao2(this.context,  this.session);
        StepAccessDao stepAccessDao = new StepAccessDao(this.context, this.session);
        WorkflPfDocChLogDao docChangeLogDao = new WorkflPfDocChLogDao(this.context, this.session);
        StepMessageDao stepMessageDao = new StepMessageDao(this.context, this.session);
        RevisionDocDao revisionDocDao = new RevisionDocDao(this.context, this.session);

        // delete all signers of given steps
        signerDao2.deleteByStepIds(ids, con);
        for(Long id : ids) {
            WorkflPfDocAccess pattern = new WorkflPfDocAccess();
            pattern.setWorkflPfStepId(id);
            long deleted = docAccessDao.deleteBoCount(pattern, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocAccess for workflow step " + id);

            // delete all sig annotations of step with step ID
            WflPfDocSigAnnot bo = new WflPfDocSigAnnot();
            bo.setWorkflPfStepId(id);
            deleted = annotationDao.deleteBoCount(bo, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocSigAnno for workflow portfolio step " + id);

            // delete signer reminders of step with step ID
            WrkflPfSgnrRmdr bo2 = new WrkflPfSgnrRmdr();
            bo2.setWorkflPfStepId(id);
            deleted = signerReminderDao.deleteBoCount(bo2, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WrkflPfSgnrRmdr for workflow step " + id);

            // delete forms of step with step ID
            FormWorkflPfStep bo3 = new FormWorkflPfStep();
            bo3.setWorkflPfStepId(id);
            deleted = formWorkflDao.deleteBoCount(bo3, con);
            Logger.logVerbose("Deleted " + deleted + " entries from FormWorkflPfStep for workflow step " + id);

            // delete all doc checks of the step with the ID 'id'
            WorkflPfDocCheck bo4 = new WorkflPfDocCheck();
            bo4.setWorkflPfStepId(id);
            // first get the doc check entries associated with the workflow portfolio step
            List<WorkflPfDocCheck> docChecks = stepAccessDao.findByExample(bo4, con);
            for(WorkflPfDocCheck item : docChecks) {
                // second delete all doc check logs of the step
                WorkflPfDocChLog docCheckLogPattern = new WorkflPfDocChLog();
                docCheckLogPattern.setWorkflPfDocCheckId(item.getId());
                deleted = docChangeLogDao.deleteBoCount(docCheckLogPattern, con);
                Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocChLog for workflow step " + id);
            }
            // third delete all doc checks of the step (do this after doc check logs)
            deleted = stepAccessDao.deleteBoCount(bo4, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfDocCheck for workflow step " + id);

            // delete all messages of the step
            WorkflPfMessage bo5 = new WorkflPfMessage();
            bo5.setWorkflPfStepId(id);
            deleted = stepMessageDao.deleteBoCount(bo5, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WorkflPfMessage for workflow step " + id);

            // delete all revision documents of the step
            WorkflRevsnDoc bo6 = new WorkflRevsnDoc();
            // Revision documents are matched by putting the step ID into workflowDocIndex.
            bo6.setWorkflowDocIndex(id);
            deleted = revisionDocDao.deleteBoCount(bo6, con);
            Logger.logVerbose("Deleted " + deleted + " entries from WorkflRevsnDoc for workflow step " + id);
        }
    }

    @NotNull
    public List<WorkflPfStep> findByPortfolio(@NotNull Long id, Connection con) throws SQLException {
        // Unlike the other portfolio finders, a null ID raises NullPointerException rather than
        // StatusException, and no deleted=false condition is set.
        Objects.requireNonNull(id, "Portfolio ID must not be null.");
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(id);
        return this.findByExample(pattern, con);
    }

    @NotNull
    public List<WorkflPfStep> findOrderedByPortfolio(Long workflPfId, Connection con) throws StatusException, SQLException {
        if (workflPfId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(workflPfId);
        // deleted=false leaves out soft-deleted steps, and the results come back in ascending
        // workflowIndex.
        pattern.setDeleted(false);

        return this.findByExample(pattern, con);
    }

    public WorkflPfStep findFirstByPortfolio(Long portfolioId, Connection con) throws SQLException, StatusException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get first WorkflPfStep for portfolio. Portfolio ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(portfolioId);
        pattern.setDeleted(false);
        // only the first step is needed
        pattern.setMaxRows(1L);
        List<WorkflPfStep> steps = this.findByExample(pattern, con);

        // Returns null rather than throwing when the portfolio has no undeleted step.
        if (steps.isEmpty()) {
            return null;
        }
        return steps.get(0);
    }

    @NotNull
    public List<WorkflPfStep> findActiveByPortfolio(Long workflPfId, Connection con) throws StatusException, SQLException {
        if (workflPfId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(workflPfId);
        // Selects processed, undeleted steps; findProcessedSteps builds the identical pattern.
        pattern.setProcessed(true);
        pattern.setDeleted(false);

        return this.findByExample(pattern, con);
    }

    @NotNull
    /**
     * The processed steps of a portfolio in workflow order.
     */
    public List<WorkflPfStep> findProcessedSteps(Long workflPfId, Connection con) throws StatusException, SQLException {
        if (workflPfId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(workflPfId);
        pattern.setProcessed(true);
        pattern.setDeleted(false);

        return this.findByExample(pattern, con);
    }

    /**
     * Sets the values of fields on the steps that match condition.
     *
     * @return the number of updated steps
     */
    public long updateStepFields(WorkflPfStep fields, WorkflPfStep condition, Connection con) throws StatusException, SQLException {
        // Only BoException is rewrapped; SQLException reaches the caller unchanged.
        try {
            return replaceBo(fields, condition, con);
        } catch (BoException e) {
            throw new StatusException("Cannot update workflow steps: " + e.getMessage(), e);
        }
    }

    public List<WorkflPfStep> findNotProcessedByPortfolio(Long workflPfId, Connection con) throws StatusException, SQLException {
        if (workflPfId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(workflPfId);
        // processed=false together with deleted=false lists the steps still to do, lowest
        // workflowIndex first.
        pattern.setProcessed(false);
        pattern.setDeleted(false);

        return this.findByExample(pattern, con);
    }

    /** True when the given step is the only step of its portfolio that is neither processed nor deleted. */
    public boolean isOnlyPendingStep(WorkflPfStep step, Connection con) throws StatusException, SQLException {
        // Example: if the pending list is [step 12] and step has ID 12, the result is true; an
        // empty list or two pending steps give false. step must carry a portfolio ID, or
        // findNotProcessedByPortfolio throws StatusException.
        List<WorkflPfStep> pending = findNotProcessedByPortfolio(step.getPortfolioId(), con);
        return pending.size() == 1 && pending.get(0).getId().equals(step.getId());
    }

    @NotNull
    public List<WorkflPfStep> findByPortfolioAndUser(Long workflPfId, Long userId, Connection con) throws StatusException, SQLException {
        if (workflPfId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        }
        if (userId == null) {
            throw new StatusException("Cannot get entries from WorkflPfStep. UserIdId ID is null.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(workflPfId);
        // Matches steps whose processedBy equals userId, among processed, undeleted steps.
        pattern.setProcessed(true);
        pattern.setProcessedBy(userId);
        pattern.setDeleted(false);

        return this.findByExample(pattern, con);
    }

    /**
     * Fetches every undeleted step of the org's portfolios in one query and groups them by
     * portfolio ID.
     */
    public Map<Long, List<WorkflPfStep>> mapByPortfolio(@NotNull Long orgId, Connection con) throws StatusException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get entries from WorkflPfStep for portfolios in org. OrgId is null.");

        WorkflPortfolio pf = new WorkflPortfolio();
        pf.setId(1L);

        WorkflPortfolio pfPattern = new WorkflPortfolio();
        pfPattern.setOrgId(orgId);
        pfPattern.setOrCondition(pf);
        pfPattern.setTableName("WorkflPortfolio");

        WorkflPfStep step = new WorkflPfStep();
        step.setDeleted(false);
        step.setOrderBy("workflowIndex ASC");

        try {
            // The step's portfolioId is tied to the nested portfolio pattern, which carries orgId
            // and an explicit table name; the error text calls this a QBE IN pattern. Only steps
            // of portfolios in orgId come back.
            step.setAttribute("portfolioId", 12, pfPattern);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE IN pattern for workflow step pattern: " + ex.getMessage(), ex);
        }

        List<WorkflPfStep> values = this.findByExample(step, con);
        Map<Long, List<WorkflPfStep>> map = new HashMap<>();
        // Each list keeps the query's workflowIndex order, and rows with a null portfolioId are
        // skipped. Example: steps A (pf 3), B (pf 5) and C (pf 3) give {3=[A, C], 5=[B]}. A
        // portfolio with no undeleted step gets no key.
        for (WorkflPfStep entry : values) {
            final Long id = entry.getPortfolioId();
            if (id == null) {
                continue;
            }

            List<WorkflPfStep> values1 = map.computeIfAbsent(id, k -> new ArrayList<WorkflPfStep>());
            values1.add(entry);
        }
        return map;
    }

    public Map<Long, List<Long>> mapIdsByPortfolio(Set<Long> workflPortfolioIds, Connection con)
            throws SQLException, StatusException {
        // Null or empty input throws rather than returning an empty map.
        if(CollectionUtils.isNullOrEmpty(workflPortfolioIds)) {
            throw new StatusException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list is null or empty.");
        }

        // Splits the input into batches of at most 1000 portfolio IDs, with one query each: 2500
        // IDs give three queries of 1000, 1000 and 500. Results merge with putAll, so a portfolio
        // ID returned by two batches would keep only the later list.
        List<Set<Long>> partitions = CollectionUtils.partition(workflPortfolioIds, 1000);
        Map<Long, List<Long>> map = new HashMap<>();
        for(Set<Long> partition : partitions) {
            map.putAll(this.mapIdsBatch(partition, con));
        }
        return map;
    }

    private final Map<Long, List<Long>> mapIdsBatch(Set<Long> workflPortfolioIds, Connection con)
            throws SQLException, StatusException {
        if(CollectionUtils.isNullOrEmpty(workflPortfolioIds)) {
            throw new StatusException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list is null or empty.");
        }

        // Guards the same 1000 limit that mapIdsByPortfolio partitions by.
        if(workflPortfolioIds.size() > 1000) {
            throw new StatusException("Cannot get WorkflPfStep IDs from WorkflPfStep. Portfolio ID list has more than 1000 items.");
        }

        WorkflPfStep pattern = new WorkflPfStep();
        // Only id and portfolioId are read from the results.
        pattern.setId(1L);
        pattern.setPortfolioId(1L);

        WorkflPfStep step = new WorkflPfStep();
        step.setDeleted(false);
        step.setOrderBy("workflowIndex ASC");
        step.setOrCondition(pattern);

        try {
            step.setAttribute("portfolioId", 12, workflPortfolioIds);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBE IN pattern for workflow step pattern to get IDs: " + ex.getMessage(), ex);
        }

        List<WorkflPfStep> values = this.findByExample(step, con);
        Map<Long, List<Long>> map = new HashMap<>();
        for (WorkflPfStep entry : values) {
            final Long id = entry.getPortfolioId();
            if (id == null) {
                continue;
            }

            // Each portfolio maps to its step IDs in ascending workflowIndex order.
            List<Long> values1 = map.computeIfAbsent(id, k -> new ArrayList<>());
            values1.add(entry.getId());
        }
        return map;
    }

    public WorkflPfStep findSingleById(@NotNull Long stepId, Connection con) throws StatusException, SQLException {
        Objects.requireNonNull("Cannot get workflow portfolio step by id. Workflow portfolio step id is null.");
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setId(stepId);
        List<WorkflPfStep> matches = this.findByExample(pattern, con);
        return BusinessLogic.getSingle(matches, "WorkflPfStep", stepId, true);
    }

    /** Load a single specific workflow portfolio step.
    * @param id The workflow portfolio step row id.
    */
    public WorkflPfStep loadById(Long id, Connection con) throws SQLException, StatusException {
        return this.findById(id, con);
    }

    public static WorkflPfStep newStep() {
        return WorkflPfStep.createDefault();
    }

    /**
     * Soft delete: the row stays and only its deleted flag is set, which hides it from the finders
     * that match on deleted=false.
     */
    public void deactivate(Long stepId, Connection con) throws StatusException, SQLException, LookupException {
        if (stepId == null) {
            throw new StatusException("Cannot delete workflow portfolio step. Workflow portfolio step id is null.");
        }

        // The whole loaded step is written back through updateStep, so all its current fields are
        // rewritten along with the flag.
        WorkflPfStep current = loadById(stepId, con);
        current.setDeleted(true);

        this.updateStep(current, stepId, con);
    }

    public boolean isLastStep(WorkflPfStep step, Connection con) throws SQLException {
        // Reads all undeleted steps of the step's portfolio in workflowIndex order and returns
        // true only if the given step is the last element. Example: IDs [4, 7, 9] and step 9 give
        // indexOf 2, and 2+1 == 3 gives true. A deleted step is not in the list, so it gives
        // false.
        WorkflPfStep pattern = new WorkflPfStep();
        pattern.setOrderBy("workflowIndex ASC");
        pattern.setPortfolioId(step.getPortfolioId());
        pattern.setDeleted(false);

        List<WorkflPfStep> all = this.findByExample(pattern, con);
        for (WorkflPfStep i : all) {
            if (i.getId().equals(step.getId())) {
                if (all.indexOf(i)+1 == all.size()) return true;
            }
        }

        return false;
    }

    public Long getMaxIndex(Long portfolioId, Connection con) throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get max workflow step index. PortfolioId is null.");
        }
        WorkflPfStep bo = new WorkflPfStep();
        // Descending order limited to one row yields the highest index. No deleted=false condition
        // is set here. Returns null when the portfolio has no step.
        bo.setOrderBy("workflowIndex DESC");
        bo.setPortfolioId(portfolioId);
        bo.setMaxRows(1L);
        List<WorkflPfStep> steps = this.findByExample(bo, con);
        return steps.isEmpty() ? null : steps.get(0).getWorkflowIndex();
    }

    /**
     * Makes room at workflIndex by adding one to the index of every undeleted step at or above it.
     * Example: indexes 1, 2 and 3 with workflIndex 2 become 1, 3 and 4, leaving 2 free for the
     * newly inserted step.
     */
    public void shiftIndexes(Long portfId, Long workflIndex, Connection con) throws StatusException {
        if (portfId == null) {
            throw new StatusException("Cannot increase the workflow step index. PortfolioId is null.");
        }
        try {
            List<WorkflPfStep> steps = this.findOrderedByPortfolio(portfId, con);
            for (WorkflPfStep step : steps) {
                // Unboxing means a null workflIndex, or a step with a null workflowIndex, throws
                // NullPointerException, and that exception is not wrapped.
                if (step.getWorkflowIndex() >= workflIndex) {
                    // upd carries only the new index, and the loaded step itself serves as the
                    // match condition for replaceBo.
                    WorkflPfStep upd = new WorkflPfStep();
                    upd.setWorkflowIndex(step.getWorkflowIndex()+1);
                    Logger.logVerbose("Updating step (increase index) " + step);
                    this.replaceBo(upd, step, con);
                }
            }
        } catch (SQLException | BoException ex) {
            // SQLException and BoException become StatusException; a StatusException from
            // findOrderedByPortfolio passes through unchanged.
            throw new StatusException(
                    "Error while updating all workflow indexes of steps after the newly inserted index", ex);
        }
    }

    public void updateStep(@NotNull WorkflPfStep step, @NotNull Long stepId, Connection con) throws StatusException {
        Objects.requireNonNull(step, "Cannot update WorkflPfStep. Given step must not be null.");
        Objects.requireNonNull(stepId, "Cannot update WorkflPfStep. Given step ID must not be null.");
        try {
            WorkflPfStep pattern = new WorkflPfStep();
            pattern.setId(stepId);
            // step supplies the values, and a pattern holding only stepId selects the row. All
            // three checked exceptions become one StatusException that names the ID.
            this.replaceBo(step, pattern, con);
        } catch (SQLException | StatusException | BoException ex) {
            throw new StatusException("Could not update WorkflPfStep with ID " + stepId, ex);
        }
    }

    public void updateActionType(@NotNull WorkflPfStep step, @NotNull Long workflActionTypeId, Connection con) throws StatusException {
        Objects.requireNonNull(step, "Given step must not be null.");
        Objects.requireNonNull(workflActionTypeId, "Given action type ID must not be null.");
        try {
            WflActionOptionRepository repo = new WflActionOptionRepository(this.context, this.session);
            // The step's action options are narrowed by filterToSingleAccessType, and exactly one
            // must remain. Zero or several raise StatusException, which the catch below rewraps
            // with the step ID.
            List<WflActionOption> existing = repo.findByWorkflowActionId(step.getWorkflowActionId(), con);
            List<WflActionOption> existingToSingleAccessOption = WflActionOptionRepository.filterToSingleAccessType(existing);
            WflActionOption existingOption = existingToSingleAccessOption.size() == 1 ? existingToSingleAccessOption.get(0) : null;
            if(existingOption == null) {
                throw new StatusException("Could not find matching action option for step " + step.getId());
            }
            // The replacement copies action, sig approval, access type and default alternative
            // from the existing option and changes only the action type. updateExisting receives
            // both the new option and the old one.
            WflActionOption option = new WflActionOption();
            option.setWorkflowActionId(existingOption.getWorkflowActionId());
            option.setWflActionTypeId(workflActionTypeId);
            option.setSigApprovalId(existingOption.getSigApprovalId());
            option.setAccessTypeId(existingOption.getAccessTypeId());
            option.setDfltAlternative(existingOption.getDfltAlternative());
            repo.updateExisting(option, existingOption, con);
        } catch (SQLException | StatusException | BoException ex) {
            throw new StatusException("Could not update action type ID for step " + step.getId(), ex);
        }
    }

    /**
     * Always passes TRUE, and actionId is stored as processedBy.
     */
    public void markProcessed(Long workflPfStepId, Long actionId, Connection con) throws StatusException, SQLException {
        this.setProcessed(workflPfStepId, Boolean.TRUE, actionId, con);
    }

    public void setProcessed(Long workflPfStepId, Boolean processed,
                             Long actionId, Connection con)
            throws StatusException, SQLException
    {
        if (workflPfStepId == null)
            throw new StatusException("Cannot set workflow portfolio step as processed. WorkflowPortfolioStepId is null.");

        WorkflPfStep where = new WorkflPfStep();
        where.setId(workflPfStepId);

        long affectedRows = 0;
        try {
            // Each call stamps dateProcessed with the current time and writes processedBy, even
            // when processed is FALSE.
            WorkflPfStep setValues = new WorkflPfStep();
            setValues.setProcessedBy(actionId);
            setValues.setDateProcessed(new Date());
            setValues.setProcessed(processed);
            affectedRows = this.replaceBo(setValues, where, con);
        } catch (BoException ex) {
            throw new StatusException("Could not set workflow portfolio step processed", ex);
        }

        // Exactly one row must change. A count of 0 means no step has that ID, and any other count
        // is also reported as an error, after the update has already run on the connection.
        if (affectedRows != 1) {
            throw new StatusException("Could not set workflow portfolio step processed. Updated " + affectedRows
                    + " steps in database. Should have been exactly one.");
        }
    }
}
