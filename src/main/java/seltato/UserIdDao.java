package seltato;

import welroren.user.bo.UserId;

/**
 * UserId DAO type; adds nothing beyond EntityDao.
 */
public interface UserIdDao extends EntityDao<UserId> {
}
