/*
 * Ties the generic business-logic base to IpBlockLog objects, adding nothing beyond a new empty
 * instance from newBo.
 */
package seltato;

import welroren.user.bo.IpBlockLog;

/**
 * Database access to the block log.
 *
 */
public class IpBlockLogDao2 extends BusinessLogic<IpBlockLog>
{
  public IpBlockLogDao2(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected IpBlockLog newBo()
  {
    return new IpBlockLog();
  }
}
