/*
 * Binds the inherited BusinessLogic operations to ContactDirectory; newBo returns a new instance
 * on every call.
 */
package seltato;

import welroren.secpki.bo.ContactDirectory;

public class ContactDirectoryDao  extends BusinessLogic<ContactDirectory> {

	public ContactDirectoryDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirectory newBo() {
		return new ContactDirectory();
	}

}
