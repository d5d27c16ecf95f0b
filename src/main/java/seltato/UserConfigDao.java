/*
 * EntityDao specialised to UserConfig entities; it adds no methods of its own.
 */
package seltato;

import welroren.user.bo.UserConfig;

public interface UserConfigDao extends EntityDao<UserConfig> {
}
