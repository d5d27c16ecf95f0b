/*
 * Ties the inherited BusinessLogic data access to IdCardType, handing out blank instances from
 * newBo.
 */
package seltato;

import welroren.user.bo.IdCardType;

public class IdCardTypeDao extends BusinessLogic<IdCardType>
{
	public IdCardTypeDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected IdCardType newBo()
	{
		return new IdCardType();
	}
}
