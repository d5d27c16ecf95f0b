/*
 * A session built for a user and an org, reporting type 19, that starts logged out and whose
 * connection release does nothing.
 */
package seltato;

import java.sql.Connection;

import welroren.user.bo.UserId;

public class ServerSession extends AbstractServerSession
{
  
  protected ServerSession(final UserId userId, final Long orgId) throws ErrorCodeException
  {
    super(userId, orgId);
    // Set after the base constructor, so it overrides whatever that constructor left.
    super.loggedIn = false;
  }

  @Override
  public int getType()
  {
    return 19;
  }

  @Override
  protected void releaseConnection(final Connection connection)
  {
    //do nothing
  }

  @Override
  protected String getSessionName()
  {
    return "secsign-server-session-id";
  }

}
