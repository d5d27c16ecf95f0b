package seltato;

import welroren.user.bo.SignUpConf;

/**
 * SignUpConf DAO type; adds nothing beyond EntityDao.
 */
public interface SignUpConfDao extends EntityDao<SignUpConf> {
}
