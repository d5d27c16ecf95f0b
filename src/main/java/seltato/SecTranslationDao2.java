package seltato;

import welroren.bo.SecTranslation;

/**
 * SecTranslation DAO type; adds nothing beyond EntityDao.
 */
public interface SecTranslationDao2 extends EntityDao<SecTranslation> {

}
