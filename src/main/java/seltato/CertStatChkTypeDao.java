/*
 * Binds the inherited BusinessLogic operations to CertStatChkType; newBo returns a new instance on
 * every call.
 */
package seltato;

import welroren.secpki.bo.CertStatChkType;

public class CertStatChkTypeDao extends BusinessLogic<CertStatChkType>  {

	public CertStatChkTypeDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected CertStatChkType newBo() {
		return new CertStatChkType();
	}

}
