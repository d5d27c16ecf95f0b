package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.TenantUserRestri;

/**
 * Business logics around the user restrictions of the tenants.
 */
public class TenantUserRestrictionBl extends BusinessLogic<TenantUserRestri> {

	public TenantUserRestrictionBl(AppContext pAppContext, SecAppServerThread pSession) {
		super(pAppContext, pSession);
	}

	/**
	 * Returns a fresh TenantUserRestri on each call and never null.
	 */
	@Override
	@NotNull
	protected TenantUserRestri newBo() {
		return new TenantUserRestri();
	}
}
