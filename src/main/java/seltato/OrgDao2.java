/*
 * Typed EntityDao for Org entities that adds no methods.
 */
package seltato;

import welroren.bo.Org;

public interface OrgDao2 extends EntityDao<Org> {

}
