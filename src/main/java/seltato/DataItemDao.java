/*
 * Marker interface giving DataItem the generic EntityDao operations and adding nothing.
 */
package seltato;

import welroren.workflow.bo.DataItem;

public interface DataItemDao extends EntityDao<DataItem> {

}
