/*
 * EntityDao specialised to UserIdType entities; it adds no methods of its own.
 */
package seltato;

import welroren.user.bo.UserIdType;

public interface UserIdTypeDao extends EntityDao<UserIdType> {
}
