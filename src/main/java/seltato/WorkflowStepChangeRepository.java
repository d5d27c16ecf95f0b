/*
 * DAO contract for WrflPfStepChange entities with nothing beyond EntityDao.
 */
package seltato;

import welroren.workflow.bo.WrflPfStepChange;

public interface WorkflowStepChangeRepository extends EntityDao<WrflPfStepChange> {
}
