/*
 * Binds the inherited BusinessLogic operations to ContactDirGrpEnt; newBo returns a new instance
 * on every call.
 */
package seltato;

import welroren.secpki.bo.ContactDirGrpEnt;

public class ContactDirGrpEntDao extends BusinessLogic<ContactDirGrpEnt> {

	public ContactDirGrpEntDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected ContactDirGrpEnt newBo() {
		return new ContactDirGrpEnt();
	}

}
