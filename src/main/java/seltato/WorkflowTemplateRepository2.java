package seltato;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * Data access for WorkflowTemplate entities; adds nothing to EntityDao.
 */
public interface WorkflowTemplateRepository2 extends EntityDao<WorkflowTemplate> {
}
