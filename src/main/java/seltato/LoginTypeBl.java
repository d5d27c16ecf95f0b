/*
 * Ties the generic BusinessLogic base to LoginType records and adds no operations.
 */
package seltato;

import welroren.mobile.bo.LoginType;

public class LoginTypeBl extends BusinessLogic<LoginType> {

	public LoginTypeBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected LoginType newBo() {
		return new LoginType();
	}
}
