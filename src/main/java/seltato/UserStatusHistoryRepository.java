package seltato;

import welroren.user.bo.UserStatusHistory;

/**
 * Data Access Object for user status history data.
 */

public interface UserStatusHistoryRepository extends EntityDao<UserStatusHistory> {

}
