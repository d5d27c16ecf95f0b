package seltato;

import welroren.secpki.bo.TLSSession;

/**
 * Business logic for TLSSession rows. All database access is inherited from BusinessLogic.
 */
public class TlsSessionManager extends BusinessLogic <TLSSession> {

	public TlsSessionManager (AppContext context, SecAppServerThread session) {
		super(context, session);
	}


	/** Returns a new empty instance of the TLSSession
	 *
	 * @return a new empty bo
	 */
	@Override
	protected TLSSession newBo() {
		return new TLSSession();
	}


}
