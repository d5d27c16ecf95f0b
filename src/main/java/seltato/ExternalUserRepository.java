/*
 * EntityDao contract for ExternalUser entities, with no methods added.
 */
package seltato;

import welroren.user.bo.ExternalUser;

public interface ExternalUserRepository extends EntityDao<ExternalUser> {
}
