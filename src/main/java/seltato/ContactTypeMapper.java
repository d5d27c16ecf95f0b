/*
 * Business logic bound to ContactType; newBo gives the base class a freshly constructed
 * ContactType on each call.
 */
package seltato;

import welroren.bo.ContactType;

public class ContactTypeMapper
	extends BusinessLogic<ContactType>
{
	public ContactTypeMapper(AppContext appContext, SecAppServerThread secAppServerThread)
	{
		super(appContext, secAppServerThread);
	}

	@Override
	protected ContactType newBo()
	{
		return new ContactType();
	}

}
