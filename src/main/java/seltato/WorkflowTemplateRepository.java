package seltato;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Low level operations on WorkflowTemplate.
 */
public interface WorkflowTemplateRepository {
  /**
   * Managers of template wftId, passed together with userId. These arguments carry no null
   * annotations.
   */
  void setWorkflowManagers(Long wftId, Long userId,List<WorkflowManager> managers) throws SQLException, ErrorCodeException;

  /**
   * Observer counterpart of setWorkflowManagers. All arguments here are annotated not null.
   */
  void setWorkflowObservers(@NotNull Long wftId, @NotNull Long userId, @NotNull List<WorkflowObserver> observers) throws SQLException, ErrorCodeException;

  /**
   * Reads one template by id, with a userId passed along.
   */
  WorkflowTemplate getWorkflowTemplate(Long id, Long userId) throws SQLException, ErrorCodeException;

  /**
   * Retrieves the workflow templates with the given identifiers.
   * @param workflowTemplateIds A set of WorkflowTemplate IDs. This must not be null
   * @return List of results
   */
  @NotNull
  List<WorkflowTemplate> getWorkflowTemplates(@NotNull Set<Long> workflowTemplateIds)
    throws ErrorCodeException;

  /**
   * The template with the given id when it belongs to the given organisation, else null.
   */
  default WorkflowTemplate findTemplate(@NotNull Long id, Long orgId) throws ErrorCodeException {
    for (WorkflowTemplate template : getWorkflowTemplates(java.util.Collections.singleton(id))) {
      if (java.util.Objects.equals(template.getOrgId(), orgId)) {
        return template;
      }
    }
    return null;
  }
}
