/*
 * Binds the inherited BusinessLogic operations to ContactDirGroup; newBo returns a new instance on
 * every call.
 */
package seltato;

import welroren.secpki.bo.ContactDirGroup;

public class ContactDirGroupDao extends BusinessLogic<ContactDirGroup> {
	public ContactDirGroupDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirGroup newBo() {
		return new ContactDirGroup();
	}

}
