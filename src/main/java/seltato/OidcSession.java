package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.bo.OidcClient;

public class OidcSession extends AbstractServerSession
{
  private OidcClient oidcClient;

  private String     state;
  private String     subject;
  private String     sessionId2;
  private String     ticket;
  
  public OidcSession( String userLoginName, String ip, InetAddress node, String userAgent, Long online )
  {
    super( userLoginName, ip, node, userAgent, online );
  }

  @Override
  public void setLoginName( String loginName )
  {
    // Only delegates to the base class.
    super.setLoginName( loginName );
  }
  
  /**
   * Sets all five values together, without checks; a value not passed again becomes whatever is
   * passed, including null.
   */
  public void setSessionData( String subject, String sessionId2, String ticket, OidcClient oidcClient, String state )
  {
    this.subject     = subject;
    this.sessionId2  = sessionId2;
    this.ticket      = ticket;
    this.oidcClient  = oidcClient;
    this.state       = state;
  }

  /**
   * @return the subject
   */
  public String getSubject()
  {
    return subject;
  }

  /**
   * @return the sessionId2
   */
  public String getNonce()
  {
    return sessionId2;
  }

  /**
   * @return the ticket
   */
  public String getTicket()
  {
    return ticket;
  }
  
  /**
   * @return the oidcClient
   */
  public OidcClient getOidcClient()
  {
    return oidcClient;
  }

  /**
   * @return the state
   */
  public String getState()
  {
    return state;
  }

  @Override
  public int getType()
  {
    return 2;
  }

  /**
   * Gets the authentication session of the user who confirms the login: the one bound to this
   * session.
   */
  public AuthSession2 getPrimaryParticipant()
  {
    return getAuthSession();
  }

  /**
   * Writes nothing, so this session is not stored through the connection.
   */
  @Override
  protected void releaseConnection( Connection conn )
  {
    // do nothing!
  }

  @Override
  protected String getSessionName()
  {
    // Has no session name.
    return null;
  }
}
