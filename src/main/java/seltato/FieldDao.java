/*
 * EntityDao for Field entities that redeclares save as throwing DaoException.
 */
package seltato;

import welroren.forms.bo.Field;

public interface FieldDao extends EntityDao<Field> {

    @Override
    void save(final Field obj) throws DaoException;
}
