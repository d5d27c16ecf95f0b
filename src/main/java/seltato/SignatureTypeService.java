/*
 * A BusinessLogic service for SignatureType whose only own code creates an empty SignatureType in
 * newBo.
 */
package seltato;

import welroren.bo.SignatureType;

public class SignatureTypeService extends BusinessLogic<SignatureType>
{

	public SignatureTypeService(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}

	@Override
	protected SignatureType newBo()
	{
		return new SignatureType();
	}
	
}
