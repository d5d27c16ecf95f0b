/*
 * Ties the generic business-logic base to PersUsrIdSecSignId objects; the constructor forwards its
 * arguments unchanged, and newBo returns a new empty instance.
 */
package seltato;

import welroren.user.bo.PersUsrIdSecSignId;

/**
 * Data access object for PersUsrIdSecSignId business objects.
 *
 */
public class PersUsrIdSecSignIdDao extends BusinessLogic<PersUsrIdSecSignId>
{
  public PersUsrIdSecSignIdDao(AppContext context, SecAppServerThread thread) {
    super(context, thread);
  }

  @Override
  protected PersUsrIdSecSignId newBo()
  {
    return new PersUsrIdSecSignId();
  }
}
