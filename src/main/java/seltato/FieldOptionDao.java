/*
 * Typed EntityDao for FieldOption entities with no methods of its own.
 */
package seltato;

import welroren.forms.bo.FieldOption;

public interface FieldOptionDao extends EntityDao<FieldOption> {

}
