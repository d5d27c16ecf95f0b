package seltato;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * This is the top level class for all seltato handlers for different request types.
 */
public class SeltaToRequestHandler
{
  /**
   * The fields are shared with subclasses. The session supplies the connection, the current
   * request and the reply channel.
   */
  protected AppContext context;
  protected SecAppServerThread session;
  protected Socket socket;
  
  /**
  * Create a new instance of this class.
  *
  * @param context - the application context.
  * @param requestSession - the request session for responding to the request.
  * @param socket - socket containing the request data.
  */
  public SeltaToRequestHandler(
    AppContext context,
    SecAppServerThread requestSession,
    Socket socket)
  {
    this.context = context;
    this.session = requestSession;
    this.socket = socket;
  }
  
  /**
  * Return the main interface to all functions of the database access.
  *
  * @return an instance of DatabaseAccess.
  *
  */
  public DatabaseAccess getStore ()
  {
    return context.getDatabaseAccess();
  }
  
  
  /**
  * Open a connection to the data base.
  * 
  * Make the connection available through the thread's SecPkiSessionRegistry.
  * The SecAppServerThread is registered, too.
  *
  * @return the open connection.
  * 
  * @throws SQLException - on errors.
  */
  public Connection openConnection()
  throws SQLException
  {
    Connection conn = session.getDbConnection();
    // The request scope must exist before anything is registered into it.
    SecPkiSessionRegistry.getInstance().ensureRequestScope();
    // Code that looks up Connection or SecAppServerThread in the registry during this request gets
    // these objects.
    SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, conn);
    SecPkiSessionRegistry.getInstance().registerRequestScoped(SecAppServerThread.class, session);
    return conn;
  }  // openConnection
  
  /**
  * Return the current request.
  *
  * @return the current request.
  */
  public SecPKIRequest getRequest ()
  {
    return session.getCurrentRequest ();
  }
  
  
  /**
   * Send a response to the originator of the current request.
   *
   * @param response - the wished response (status already set).
   * @param conn - the connection to the data base.
   * 
   * @throws StatusException if sending the response fails.
   */
  public void sendResponse(
    SecPKIResponse response,
    Connection conn)
  throws StatusException
  {
    // conn may be null, as when no connection was opened for the request.
    session.sendResponseWithAlerts(response, conn);
  }  // sendResponse
  
  
  /**
  * Send an error with the given string.
  *
  * @param err - a string with an error's content.
  */
  protected void sendError (String err)
  {
    session.sendErrorMessage (err);
  }
  
  
  /**
  * Perform all cleanup after a request processing.
  */
  public void release ()
  {
    // Closes the session's connections, including the one from openConnection. Call it once after
    // processing, as in a finally block.
    session.closeConnections ();
  }
}
