/*
 * Ties the generic BusinessLogic base to RstrMailSendSett records; newBo returns a new, empty
 * instance.
 */
package seltato;

import welroren.mobile.bo.RstrMailSendSett;

public class RstrMailSendSettBl extends BusinessLogic<RstrMailSendSett> {

	public RstrMailSendSettBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected RstrMailSendSett newBo() {
		return new RstrMailSendSett();
	}
}
