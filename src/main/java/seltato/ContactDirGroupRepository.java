package seltato;

import java.util.Collections;

import welroren.secpki.bo.ContactDirGroup;

/**
 * Data access for ContactDirGroup entities.
 */
public interface ContactDirGroupRepository  extends EntityDao<ContactDirGroup> {

    /**
     * Writes the values of newValues into the groups matching where.
     */
    default void update(ContactDirGroup where, ContactDirGroup newValues) throws DaoException {
        replaceAll2(Collections.singletonList(where), Collections.singletonList(newValues));
    }
}
