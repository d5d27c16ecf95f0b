package seltato;

import java.util.List;
import java.util.Set;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * Data access for WorkflowTemplate entities.
 */
public interface WorkflowTemplateRepository2 extends EntityDao<WorkflowTemplate> {

    /** The workflow templates with the given IDs. */
    default List<WorkflowTemplate> getWorkflowTemplates(Set<Long> workflowTemplateIds) throws DaoException {
        return findByIds(workflowTemplateIds);
    }
}
