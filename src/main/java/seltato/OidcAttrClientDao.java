package seltato;

import welroren.mobile.bo.OidcAttrClient;

/**
 * Persistence of the token attributes an OpenID Connect client receives.
 */
public class OidcAttrClientDao extends BusinessLogic<OidcAttrClient> {

	public OidcAttrClientDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected OidcAttrClient newBo() {
		// Gives the base class a new OidcAttrClient to work with.
		return new OidcAttrClient();
	}
}
