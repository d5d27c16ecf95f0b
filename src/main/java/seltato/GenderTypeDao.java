/*
 * Ties the inherited BusinessLogic data access to GenderType, handing out blank instances from
 * newBo.
 */
package seltato;

import welroren.user.bo.GenderType;

public class GenderTypeDao extends BusinessLogic<GenderType>
{
	public GenderTypeDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected GenderType newBo()
	{
		return new GenderType();
	}
}
