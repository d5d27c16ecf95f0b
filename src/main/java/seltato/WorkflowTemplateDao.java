package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Back-End for WorkflowTemplates. Handles create, read, delete operations
 */
public class WorkflowTemplateDao extends BusinessLogic<WorkflowTemplate> {

  public WorkflowTemplateDao(final AppContext context, final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflowTemplate newBo() {
    return new WorkflowTemplate();
  }

  /**
   * Get the list of <code>WorkflowTemplate</code> with <code>orgId</code> ({@code orgId} must not
   * be {@code null}) and <code>workflowName</code> ({@code workflowName} can be {@code null}).
   *
   * @see #findByNameAndActive(String, Boolean, Long, Connection)
   */
  public List<WorkflowTemplate> findByName(final String workflowName, final Long orgId,
      final Connection conn) throws SQLException {
    // Passing null for active drops the isDeleted filter, so deleted templates are included.
    return findByNameAndActive(workflowName, null, orgId, conn);
  }

  /**
   * Get the list for <code>WorkflowTemplate</code> with <code>orgId</code> ({@code orgId} must not
   * be {@code null}), <code>workflowName</code> ({@code workflowName} may be {@code null}) and
   * <code>active</code> ({@code active} may be {@code null}
   *
   * @param orgId        orgId for whose entries should be returned
   * @param workflowName name of the requested workflow templates
   * @param conn         connection to the <code>WorkflowTemplate</code> DB
   * @param active       {@code null}: All entries will be returned; {@code true}: Only entries with
   *                     {@code isDeleted == {@code false}} will be returned; {@code false}: only
   *                     entries with {@code isDeleted == {@code true}} will be returned
   * @return the list of workflow templates matching the criteria
   * @throws SQLException      thrown if anything regarding the db interaction went wrong
   * @throws NullPointerException thrown if {@code orgId} is {@code null}
   */
  public List<WorkflowTemplate> findByNameAndActive(final String workflowName, final Boolean active,
      final Long orgId, final Connection conn) throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get workflow template list by name. OrgId is null.");

    WorkflowTemplate search = new WorkflowTemplate();
    search.setOrgId(orgId);
    search.setName(workflowName);

    // active is the inverse of isDeleted: true selects isDeleted = false, false selects isDeleted
    // = true, and null leaves the flag out of the search.
    if (active != null) {
      search.setDeleted(!active);
    }

    return findByExample(search, conn);
  }

  public WorkflowTemplate getTemplateById(final Long id, final Connection conn)
      throws SQLException, StatusException {
    return findById(id, conn);
  }

  /**
   * Set the workflow template with ID <code>workflowId</code> as deleted, i.e. set <code>'isDeleted = true'</code>
   * and rename it such that the workflow template is not shown, but still stored in the DB, keeping
   * all references intact and preventing that new templates block a name that deleted templates have.
   *
   * @param workflowId id of the workflow template to set as deleted
   * @param createId   id of the user who performs the deletion
   * @param orgId      id of the org of whom the workflow template to delete is a member of
   * @param conn       connection to the db where the DB is located
   * @throws StatusException thrown if the update fails or if more than 1 workflow template
   *                         was set as deleted
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   * @throws NullPointerException thrown if {@code workflowId} or {@code orgId} are {@code null}
   */
  public void markDeleted(final Long workflowId, final Long createId, final Long orgId,
      final Connection conn) throws StatusException, SQLException {
    Objects.requireNonNull(workflowId,
        "Cannot set workflow template as deleted. Given workflow template id is null.");
    Objects.requireNonNull(orgId,
        "Cannot set workflow as deleted. Given org id is null.");

    // The current name is needed to build the renamed value below.
    WorkflowTemplate existingBo = findById(workflowId, conn);

    WorkflowTemplate search = new WorkflowTemplate();
    search.setId(workflowId);
    // Matching on org id as well keeps the update from touching a template of another org with
    // this id.
    search.setOrgId(orgId);

    WorkflowTemplate toSet = new WorkflowTemplate();

    toSet.setDeleted(true);
    // The prefix and timestamp free the old name for new templates. For example, "Invoice" marked
    // at millis 1700000000000 becomes "deleted@1700000000000@Invoice".
    toSet.setName(
        "deleted@" + System.currentTimeMillis() + "@" + existingBo.getName());
    toSet.setModifierId(createId);
    toSet.setModificationDate(new Date());

    long numberOfDeletedTemplates = 0;
    try {
      numberOfDeletedTemplates = replaceBo(toSet, search, conn);
    } catch (BoException e) {
      throw new StatusException("Cannot set workflow template as deleted: " + e.getMessage(), e);
    }

    // Zero updated rows are only logged. More than one throws, after those rows have already been
    // updated.
    if (numberOfDeletedTemplates > 1) {
      throw new StatusException("Set " + numberOfDeletedTemplates
          + " workflow templates as deleted with ID '" + workflowId
          + "'. Only 1 workflow should have existed with that ID.");
    }

    Logger.logVerbose("Set " + numberOfDeletedTemplates + " workflow template (s) as deleted.");
  }

  /**
   * Delete a workflow template with id <code>workflowId</code>. Also delete all related items, like steps.
   *
   * @param workflowId id of the workflow template to delete
   * @param conn       connection to the <code>WorkflowTemplate</code> DB
   * @throws StatusException thrown if any of the delete operations fail
   * @throws SQLException    thrown if anything regarding the db interaction went wrong
   * @throws NullPointerException thrown if {@code workflowId} is {@code null}
   */
  public void deleteTemplate(@NotNull final Long workflowId,
      final Connection conn) throws StatusException, SQLException {
    Objects.requireNonNull(workflowId,
        "Cannot delete workflow template. Given workflow template ID is null.");

    // All tables keyed by the template id are cleared before the template row itself. Steps go
    // after the admin, manager, access, closure and document-template entries.
    WorkflowAdminDao adminBusinessLogic = new WorkflowAdminDao(context, session);
    adminBusinessLogic.deleteByTemplate(workflowId, conn);

    WorkflowManagerDao managerBusinessLogic = new WorkflowManagerDao(context, session);
    managerBusinessLogic.deleteByTemplateId(workflowId, conn);

    WorkflowAccessDao accessBusinessLogic = new WorkflowAccessDao(context, session);
    accessBusinessLogic.deleteByTemplateId(workflowId, conn);

    WorkflowClosureDao closureBusinessLogic = new WorkflowClosureDao(context, session);
    closureBusinessLogic.deleteByTemplate(workflowId, conn);

    WorkflDocTmpltDao2 workflDocTemplateBusinessLogic = new WorkflDocTmpltDao2(context, session);
    workflDocTemplateBusinessLogic.deleteByTemplateId(workflowId, conn);

    WorkflowStepDao workflowStepBusinessLogic = new WorkflowStepDao(context, session);
    workflowStepBusinessLogic.deleteByTemplate(workflowId, conn);

    // The template row still exists at this point. It is read for its permalink configuration id,
    // which is needed once the other dependents are gone.
    WorkflowTemplate existingBo = getTemplateById(workflowId, conn);

    WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, session);
    wfPfAnOptWorkflDao.deleteWorkflowOptions(workflowId, context, conn);

    PermalinkConfItemDao permalinkConfItemDao = new PermalinkConfItemDao(context, session);
    // Permalink items are deleted before the configuration they belong to.
    permalinkConfItemDao.deleteItems(existingBo.getPermalinkConfId(), conn);

    PermalinkConfDao permalinkConfDao = new PermalinkConfDao(context, session);
    permalinkConfDao.deletePermalinkConf(existingBo.getPermalinkConfId(), conn);

    // The template row goes last, once nothing keyed by its id remains.
    WorkflowTemplate toDelete = new WorkflowTemplate();
    toDelete.setId(workflowId);
    long amountDeleted = deleteBoCount(toDelete, conn);
    Logger.logVerbose("Deleted " + amountDeleted + " workflow(s).");
  }

  /**
   * Create a new workflow template, that must then be saved.
   *
   * @param createId id of the user who creates the template
   * @param orgId    orgId of the org for whom the workflow template will be created
   * @return empty workflow template with its default data set
   * @throws NullPointerException thrown if {@code orgId} or {@code createId} are {@code null}
   */
  public static WorkflowTemplate createTemplate(@NotNull final Long createId,
      @NotNull final Long orgId) {
    Objects.requireNonNull(createId, "Cannot create a new workflow. UserIdId is null.");
    Objects.requireNonNull(orgId, "Cannot create a new workflow. OrgId is null.");

    // The template is built in memory only, and nothing is written until the caller saves it.
    // Version starts at 0, and the template is neither deleted nor locked.
    final WorkflowTemplate newWorkflow = new WorkflowTemplate();

    newWorkflow.setOrgId(orgId);
    newWorkflow.setVersion(0L);
    newWorkflow.setCreatorId(createId);
    newWorkflow.setCreationDate(new Date());
    newWorkflow.setDeleted(false);
    newWorkflow.setLocked(false);

    //enable systemEmails, externalEmails & reminderMails by default
    newWorkflow.setSystemEmails(true);
    newWorkflow.setExternalEmails(true);
    newWorkflow.setReminderMails(true);

    //enable selfSignature by default
    newWorkflow.setSelfSignature(true);

    //set deleteFiles & keepResubPf by default to false
    newWorkflow.setDeleteFiles(false);
    newWorkflow.setKeepResubPf(false);

    return newWorkflow;
  }

  /**
   * Compares id with the template's org id, not its own id. A null id or null template never
   * matches.
   */
  public static boolean matchesId(Long id, WorkflowTemplate workflowTemplate) {
    if (workflowTemplate == null || id == null) {
      return false;
    }
    return id.equals(workflowTemplate.getOrgId());
  }

  public WorkflowTemplate findByPermalink(String permalinkName, Connection conn)
      throws ErrorCodeException {
    Objects.requireNonNull(permalinkName, "Permalink name is missing");
    try {
      PermalinkConf permalinkConf = new PermalinkConf();
      permalinkConf.setName(permalinkName);
      permalinkConf.setTableName("PermalinkConf");
      PermalinkConf conf = new PermalinkConf();
      conf.setId(1L);
      permalinkConf.setSelectListPattern(conf);
      WorkflowTemplate template = new WorkflowTemplate();
      template.addJoin("permalinkConfId", 12, permalinkConf);
      // Exactly one template must be joined to a permalink configuration with this name; zero or
      // several matches throw.
      List<WorkflowTemplate> templates = findByExample(template, conn);
      if (templates.size() > 1) {
        throw new ErrorCodeException("Received more than one template: " + templates.size());
      }
      if (templates.isEmpty()) {
        throw new ErrorCodeException("Couldn't find a template");
      }
      return templates.get(0);
    } catch (SQLException | ErrorCodeException | BoException e) {
      throw new ErrorCodeException(
          "Error while fetching template via permalink '" + permalinkName + "'. Reason: "
              + e.getLocalizedMessage(), e);
    }
  }

  public boolean hasDeclinedStep(Long templateId, Connection conn)
      throws StatusException, SQLException {
    final WorkflowStepDao workflowStepDao = new WorkflowStepDao(context, session);
    final StepSignerDao stepSignerDao = new StepSignerDao(context, session);
    // Steps of the template that have a signer of type 7 are collected first. The method answers
    // true as soon as one of them has access type 3 or signature-approval type 3 on its action.
    final List<WorkflStepSigner> delegordSigner = stepSignerDao
        .findByStepAndType(templateId, 7L, conn);
    final Set<Long> ids = delegordSigner.stream()
        .map(WorkflStepSigner::getWorkflowStepId).collect(
            Collectors.toSet());
    final List<WorkflowStep> delegordSteps = workflowStepDao.findByTemplate(templateId, conn)
        .stream().filter(step -> ids.contains(step.getId()))
        .collect(Collectors.toList());
    WflActionOptionRepository wflActionOptionRepository = new WflActionOptionRepository(context,
        session);
    for (WorkflowStep workflowStep : delegordSteps) {
      if (wflActionOptionRepository.getAccessTypeIds(workflowStep.getWorkflowActionId(), conn).stream()
          .anyMatch(type -> type.intValue() == 3)) {
        return true;
      }
      if (wflActionOptionRepository.getSigApprovalTypeIds(workflowStep.getWorkflowActionId(), conn)
          .stream().anyMatch(type -> type.intValue() == 3)) {
        return true;
      }
    }
    return false;
  }
}
