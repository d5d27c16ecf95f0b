package seltato;

import welroren.user.bo.Person;

/**
 * Entity dao for Person with no operations beyond EntityDao.
 */
public interface PersonDao extends EntityDao<Person> {

    /** The person with the ID, as {@link #findById(Long)}. */
    default Person findPerson(Long personId, java.sql.Connection connection) {
        return findById(personId);
    }

}
