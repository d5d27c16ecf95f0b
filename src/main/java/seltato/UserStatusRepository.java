package seltato;

import welroren.user.bo.UserStatus;

/**
 * Data Access Object for user status data.
 */

public interface UserStatusRepository extends EntityDao<UserStatus> {

}
