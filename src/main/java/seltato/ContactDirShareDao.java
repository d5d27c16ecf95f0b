package seltato;

import welroren.secpki.bo.ContactDirShare;

/**
 * DAO for ContactDirShare rows; only inherited operations, no own queries.
 */
public class ContactDirShareDao extends BusinessLogic<ContactDirShare> {

	public ContactDirShareDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirShare newBo() {
		return new ContactDirShare();
	}

}
