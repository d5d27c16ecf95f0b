/*
 * Business logic for SecSignIdDelType objects, adding to the inherited BusinessLogic behaviour
 * only the fresh instance that newBo returns.
 */
package seltato;

import welroren.mobile.bo.SecSignIdDelType;

/**
 * Business logic for SecSignIdDelType.
 */
public class SecSignIdDelTypeBl extends BusinessLogic<SecSignIdDelType> {

	public SecSignIdDelTypeBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected SecSignIdDelType newBo() {
		return new SecSignIdDelType();
	}
}
