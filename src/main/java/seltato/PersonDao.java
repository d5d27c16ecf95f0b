package seltato;

import welroren.user.bo.Person;

/**
 * Entity dao for Person with no operations beyond EntityDao.
 */
public interface PersonDao extends EntityDao<Person> {

}
