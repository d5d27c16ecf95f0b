/*
 * Declares no members of its own; all operations come from EntityDao typed for WorkflowConf.
 */
package seltato;

import welroren.workflow.bo.WorkflowConf;

public interface WorkflowConfDao extends EntityDao<WorkflowConf> {
}
