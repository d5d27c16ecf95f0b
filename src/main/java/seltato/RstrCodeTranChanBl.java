/*
 * Ties the generic BusinessLogic base to RstrCodeTranChan records; newBo returns a new, empty
 * instance.
 */
package seltato;

import welroren.mobile.bo.RstrCodeTranChan;

public class RstrCodeTranChanBl extends BusinessLogic<RstrCodeTranChan> {

	public RstrCodeTranChanBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected RstrCodeTranChan newBo() {
		return new RstrCodeTranChan();
	}
}
