/*
 * Ties the inherited BusinessLogic data access to FrozenUser, handing out blank instances from
 * newBo.
 */
package seltato;

import welroren.user.bo.FrozenUser;

public class FrozenUserDao extends BusinessLogic<FrozenUser>
{
	public FrozenUserDao(AppContext ctx, SecAppServerThread pt)
	{
		super(ctx, pt);
	}

	@Override
	protected FrozenUser newBo()
	{
		return new FrozenUser();
	}
}
