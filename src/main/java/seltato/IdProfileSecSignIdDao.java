/*
 * Ties the generic business-logic base to IdProfileSecSignId objects, and the constructor only
 * passes the context and thread up to it.
 */
package seltato;

import welroren.user.bo.IdProfileSecSignId;

/**
 * Database access for the ID profile.
 *
 */
public class IdProfileSecSignIdDao extends BusinessLogic<IdProfileSecSignId>
{
  public IdProfileSecSignIdDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected IdProfileSecSignId newBo()
  {
    return new IdProfileSecSignId();
  }
}
