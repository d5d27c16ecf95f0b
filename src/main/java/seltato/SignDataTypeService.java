/*
 * A BusinessLogic service for SignDataType whose only own code creates an empty SignDataType in
 * newBo.
 */
package seltato;

import welroren.bo.SignDataType;

public class SignDataTypeService extends BusinessLogic<SignDataType>
{

	public SignDataTypeService(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}

	@Override
	protected SignDataType newBo()
	{
		return new SignDataType();
	}

}
