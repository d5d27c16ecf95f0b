/*
 * EntityDao specialised to UserGroup entities; it adds no methods of its own.
 */
package seltato;

import welroren.user.bo.UserGroup;

public interface UserGroupDao extends EntityDao<UserGroup> {
}
