/*
 * Declares no members of its own; all operations come from EntityDao typed for WorkflProtConf.
 */
package seltato;

import welroren.workflow.bo.WorkflProtConf;

public interface WorkflProtConfDao extends EntityDao<WorkflProtConf> {
}
