package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Manage {@link WorkflowStep} objects, which represent the individual actions a
 * user must take for a workflow
 */
public class WorkflowStepDao extends BusinessLogic<WorkflowStep> {

  public WorkflowStepDao(final AppContext context, final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowStep newBo() {
    return new WorkflowStep();
  }

  /**
   * Delete all steps from workflow template with id <code>templateId</code>.
   * Also remove all entries from relevant depending tables, e.g. {@link WorkflStepSigner} or {@link FormWorkflowStep}.
   *
   * @param templateId the ID of the workflow template for whose steps should be deleted
   * @param conn       Connection to the db where the relevant DB are located
   * @throws StatusException thrown if {@code templateId} is {@code null}
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   */
  public void deleteByTemplate(final Long templateId, final Connection conn) throws StatusException, SQLException {
    if (templateId == null) {
      throw new StatusException(
          "Cannot delete entries from WorkflowStep. Workflow template ID is null.");
    }

    // The search example carries only the template id, so every step of that template is matched
    // whatever its index.
    WorkflowStep step = new WorkflowStep();
    step.setWorkflowTemplateId(templateId);
    final List<WorkflowStep> steps = findByExample(step, conn);

    // With no steps there is nothing to cascade, and returning here also skips the action
    // deletion, since the action list would be empty.
    if (steps.isEmpty()) {
      Logger.logVerbose(
          "Did not find any workflow step for workflow template with ID '" + templateId + "'.");
      return;
    }

    // Action ids must be read before the step rows are deleted, because afterwards they can no
    // longer be looked up. Steps without an action are dropped here so no null id reaches
    // deleteWorkflowAction.
    final List<Long> actionIds = steps.stream()
        .map(WorkflowStep::getWorkflowActionId).filter(Objects::nonNull).collect(Collectors.toList());

    // Dependent rows go first so no access, signer, annotation or form entry is left pointing at a
    // deleted step.
    deleteStepDependents(extractIds(steps), conn);

    // A fresh example limits the delete to the template id alone.
    step = new WorkflowStep();
    step.setWorkflowTemplateId(templateId);
    long count = deleteBoCount(step, conn);
    Logger.logVerbose(
        "Deleted " + count + " entries from WorkflowStep in workflow with ID " + templateId);

    //delete all workflow actions for this template
    WorkflowActionDao workflowActionDAO = new WorkflowActionDao(context, session);
    // Actions are removed only after the steps that refer to them are gone.
    for (Long actionId : actionIds) {
      workflowActionDAO.deleteWorkflowAction(actionId, conn);
    }
  }

  /**
   * Delete a step with id <code>stepId</code>.
   * Also remove all entries from relevant depending tables, e.g. {@link WorkflStepSigner} or {@link FormWorkflowStep}.
   *
   * @param stepId id of the step to delete
   * @param conn   Connection to the db where the relevant DB are located
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   * @throws StatusException thrown if {@code stepId} is {@code null} or if {@code stepId} does not have
   *                         an entry in the db.
   */
  public void deleteStep(final Long stepId, final Connection conn)
      throws StatusException, SQLException {
    if (stepId == null) {
      throw new StatusException(
          "Cannot delete workflow step. Workflow step id is null.");
    }

    // Loaded before anything is deleted so the step's action id is still available for the final
    // call.
    final WorkflowStep existing = findById(stepId, conn);
    final Long actionId = existing.getWorkflowActionId();

    deleteStepDependents(ListUtil.newList(new Long[]{stepId}), conn);

    WorkflowStep itemToDelete = new WorkflowStep();
    itemToDelete.setId(stepId);
    long count = deleteBoCount(itemToDelete, conn);
    // Deleting by id should hit exactly one row. When this throws, the dependent rows are already
    // deleted; undoing them is up to the owner of conn.
    if (count != 1) {
      throw new StatusException(
          "Cannot delete workflow step with id " + stepId + " because that would delete " + count
              + " objects instead of 1.");
    }

    // The action goes last, after the step that refers to it.
    if (actionId != null) {
      new WorkflowActionDao(context, session).deleteWorkflowAction(actionId, conn);
    }
  }

  /**
   * Delete dependent objects for a workflow step with ID <code>stepID</code>, for example from tables
   * like {@link WorkflDocAccess}, {@link WorkflStepSigner},
   * {@link WflDocSigAnnot} and {@link FormWorkflowStep}.
   *
   * @param stepIds id of the workflow step whose dependent objects should be deleted
   * @param conn    connection to the DB where the relevant tables can be found
   * @throws StatusException thrown if any of the {@code delete} methods throw one
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   */
  private final void deleteStepDependents(final List<Long> stepIds,
      final Connection conn) throws StatusException, SQLException {
    WorkflowDocAccessDao workflowDocumentAccessBL = new WorkflowDocAccessDao(context, session);
    StepSignerDao stepSignerBL = new StepSignerDao(context, session);
    WflDocSigAnnotDao stepXseSignatureBL = new WflDocSigAnnotDao(context, session);
    FormWorkflowStepDao2 formWorkflowStepBL = new FormWorkflowStepDao2(context, session);

    // Each step id gets four example-based deletes, one per dependent table, and an empty list
    // deletes nothing. Counts are only logged, so zero matches is not an error.
    for (Long stepId : stepIds) {
      //remove entries from WorkflDocAccess
      WorkflDocAccess workflDocAccess = new WorkflDocAccess();
      workflDocAccess.setWorkflowStepId(stepId);
      long count = workflowDocumentAccessBL.deleteBoCount(workflDocAccess, conn);
      Logger.logVerbose(
          "Deleted " + count + " entries form WorkflDocAccess for workflow step " + stepId);

      //remove entries from WorkflStepSigner
      WorkflStepSigner stepSigner = new WorkflStepSigner();
      stepSigner.setWorkflowStepId(stepId);
      count = stepSignerBL.deleteBoCount(stepSigner, conn);
      Logger.logVerbose(
          "Deleted " + count + " entries form WorkflStepSigner for workflow step " + stepId);

      //remove entries from WflDocSigAnnot
      WflDocSigAnnot docSigAnnot = new WflDocSigAnnot();
      docSigAnnot.setWorkflowStepId(stepId);
      count = stepXseSignatureBL.deleteBoCount(docSigAnnot, conn);
      Logger.logVerbose(
          "Deleted " + count + " entries form WorkflDocSigAnnot for workflow step " + stepId);

      //remove entries from FormWorkflowStep
      FormWorkflowStep formWorkflowStep = new FormWorkflowStep();
      formWorkflowStep.setWorkflowStepId(stepId);
      count = formWorkflowStepBL.deleteBoCount(formWorkflowStep, conn);
      Logger.logVerbose(
          "Deleted " + count + " entries form FormWorkflowStep for workflow step " + stepId);
    }
  }

  /**
   * Return all Workflowsteps for the workflow template with id <code>templateId</code>
   *
   * @param templateId the id of the template for whose steps will be returned
   * @param conn       connection to the db where the relevant table can be found
   * @return list of workflow steps
   * @throws StatusException thrown if {@code templateId} is {@code null}
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   */
  @NotNull
  public List<WorkflowStep> findByTemplate(final Long templateId,
      final Connection conn) throws StatusException, SQLException {
    if (templateId == null) {
      throw new StatusException(
          "Cannot get entries from WorkflowStep. Workflow template ID is null.");
    }

    //order by workflowIndex
    WorkflowStep step = new WorkflowStep();
    // Ascending workflowIndex returns the steps in workflow order, with the first step (index 0)
    // at the head of the list.
    step.setOrderBy("workflowIndex ASC");
    step.setWorkflowTemplateId(templateId);
    return findByExample(step, conn);
  }

  /**
   * Return the first workflow step (where workflowIndex = 0) in a workflow template with ID <code>templateId</code>.
   *
   * @param templateId the ID of the workflow template whose first step should be returned
   * @param conn       connection to the <code>WorkflowTemplate</code> DB
   * @return first <code>WorkflowStep</code> for <code>templateId</code>
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   * @throws StatusException thrown if the given workflow template has more or less than 1 entry for
   *                         its first step
   */
  public WorkflowStep findFirstStep(Long templateId, final Connection conn)
      throws StatusException, SQLException {
    // Index 0 marks the first step. A template must have exactly one such step, so zero or several
    // matches both throw.
    WorkflowStep step = new WorkflowStep();
    step.setWorkflowTemplateId(templateId);
    step.setWorkflowIndex(0L);
    List<WorkflowStep> steps = findByExample(step, conn);

    if (steps.isEmpty()) {
      throw new StatusException(
          "Error while determining the first template step for workflow template id " + templateId
              + ": no steps found");
    } else if (steps.size() > 1) {
      throw new StatusException(
          "Error while determining the first template step for workflow template id " + templateId
              + ": more than one step found");
    } else {
      return steps.get(0);
    }
  }
}
