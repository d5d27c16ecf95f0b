/*
 * Binds the inherited data-access operations to ExtAppUser objects and adds nothing beyond the
 * factory.
 */
package seltato;

import welroren.mobile.bo.ExtAppUser;

public class ExtAppUserDao extends BusinessLogic<ExtAppUser> {

	public ExtAppUserDao (AppContext appContext, SecAppServerThread secAppServerThread) {
		super (appContext, secAppServerThread);
	}

	@Override
	protected ExtAppUser newBo () {
		return new ExtAppUser ();
	}

}
