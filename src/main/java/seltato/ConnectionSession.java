package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Server session that carries a connection token.
 */
public class ConnectionSession extends AbstractServerSession
{
  private String token;

  public ConnectionSession( String loginName, 
                            String ip, 
                            InetAddress node, 
                            String userAgent, 
                            Long online )
  {
    super(loginName, ip, node, userAgent, online );
    
    // Overrides the inherited timeout with the configured connection-session timeout at
    // construction.
    sessionTimeout = AppContext.getInstance().getConfig().getConnectionSessionTimeout();
  }

  @Override
  public int getType()
  {
    return 17;
  }

  /**
   * Writes nothing to the connection, so this session type leaves no stored record.
   */
  @Override protected void releaseConnection(Connection conn)
  {
  }

  /**
   * Has no session name.
   */
  @Override protected String getSessionName()
  {
    return null;
  }
  
  /**
   * getter for connection token
   * @return the token
   */
  public String getToken()
  {
    return token;
  }

  /**
   * setter for connection token
   * @param token the token to set
   */
  public void setToken(String token)
  {
    this.token = token;
  }

}
