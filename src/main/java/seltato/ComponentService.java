/*
 * Repository contract for form Component entities, adding nothing to EntityDao.
 */
package seltato;

import welroren.forms.bo.Component;

public interface ComponentService extends EntityDao<Component> {
}
