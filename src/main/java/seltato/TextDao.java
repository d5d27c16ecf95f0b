/*
 * Declares the Text entity store, adding nothing to EntityDao.
 */
package seltato;

import welroren.bo.Text;

public interface TextDao extends EntityDao<Text> {
}
