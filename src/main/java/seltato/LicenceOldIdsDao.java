/*
 * Typed EntityDao for LicenceOldIds entities with no methods added.
 */
package seltato;

import welroren.mobile.bo.LicenceOldIds;

public interface LicenceOldIdsDao extends EntityDao<LicenceOldIds> {

}
