/*
 * EntityDao contract for ExtUserGroup entities, with no methods added.
 */
package seltato;

import welroren.mobile.bo.ExtUserGroup;

public interface ExtUserGroupRepository extends EntityDao<ExtUserGroup> {
}
