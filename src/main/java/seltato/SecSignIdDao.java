/*
 * EntityDao specialised to SecSignID entities; it adds no methods of its own.
 */
package seltato;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdDao extends EntityDao<SecSignID> {
}
