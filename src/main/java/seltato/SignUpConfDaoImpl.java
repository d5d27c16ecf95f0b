/*
 * SignUpConfDao on AbstractListRepository; it supplies only fresh SignUpConf instances through
 * newEntity.
 */
package seltato;

import welroren.user.bo.SignUpConf;

public class SignUpConfDaoImpl extends AbstractListRepository<SignUpConf> implements SignUpConfDao {
	@Override
	protected SignUpConf newEntity() {
		return new SignUpConf();
	}

}
