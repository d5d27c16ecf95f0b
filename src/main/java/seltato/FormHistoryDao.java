/*
 * Typed EntityDao for FormHistory entities with no extra methods.
 */
package seltato;

import welroren.workflow.bo.FormHistory;

public interface FormHistoryDao extends EntityDao<FormHistory> {

}
