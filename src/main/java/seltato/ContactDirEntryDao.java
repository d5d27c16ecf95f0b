/*
 * Binds the inherited BusinessLogic operations to ContactDirEntry; newBo returns a new instance on
 * every call.
 */
package seltato;

import welroren.secpki.bo.ContactDirEntry;

public class ContactDirEntryDao extends BusinessLogic<ContactDirEntry> {
	public ContactDirEntryDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirEntry newBo() {
		return new ContactDirEntry();
	}

}
