/*
 * EntityDao specialised to UserRole entities; it adds no methods of its own.
 */
package seltato;

import welroren.user.bo.UserRole;

public interface UserRoleDao extends EntityDao<UserRole> {
}
