package seltato;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserCertificate;

/**
 * secPKI's handler for server status requests
 * 
 */
public class ServerStatusRequestHandler extends SeltaToRequestHandler
{

  
  /**
  * Create a new instance of this type of handler.
  * 
  * @param context - the application context.
  * @param requestSession - the request thread.
  * @param socket - the socket containing the request data.
  *
  */
  public ServerStatusRequestHandler (
    AppContext context,
    SecAppServerThread requestSession,
    Socket socket)
  {
    super(context, requestSession, socket);
  }  // ServerStatusRequestHandler
  
  
  /**
  * Check status of the server.
  * 
  * Send a success response on success or an error on failure.
  */
  public void process ()
  {
    Connection conn = null;
    try
    {
      boolean hasUserCertificates = false;

      // Credentials are checked first. The empty-table check runs only when all credentials are
      // valid, so at most one of the two arrays is non-null.
      PersonRecord[] dbsWithInvalidCredentials = 
        context.checkDatabases(true);
      PersonRecord[] dbsWithMissingTables = null;
      if (null != dbsWithInvalidCredentials)
        Logger.logVerbose("A least one data base has an invalid username or password.");
      else
      {
        dbsWithMissingTables = context.checkDatabases(false);
        if (null != dbsWithMissingTables)
          Logger.logVerbose("A least one data base is empty.");
      }
      
      // The connection is opened only when both checks pass. Otherwise conn stays null and
      // hasUserCertificates stays false.
      if (null == dbsWithInvalidCredentials && null == dbsWithMissingTables)
      {
        conn = openConnection();

        // The template is an empty UserCertificate. Any counted row sets the flag.
        hasUserCertificates = new UserCertificateManager(
          context, session)
            .countRows(new UserCertificate(), conn) > 0;
      }
      
      ServerStatusResponse response = new ServerStatusResponse();
      response.setInvalidCredentialDbs(dbsWithInvalidCredentials);
      response.setEmptyDbs(dbsWithMissingTables);
      response.setHasUserCertificates(hasUserCertificates);
      response.setBuildLabel(VersionInfo.getBuildLabel());
      response.setTrialMode(context.isTrialMode());
      response.setStatusMsg("OK");
      response.setStatusCode(0);
     
      sendResponse(response, conn);        
    }
    catch (Exception ex)
    {
      Logger.logException (ex, "Rollback getSecPKIServerStatus");
      try
      {
        // conn may still be null when the failure happened before the connection was opened.
        getStore().rollback(conn, ex);
      }
      catch (SQLException e)
      {
        Logger.logException(e, "Rollback getSecPKIServerStatus failed");
      }
      sendError ("Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. "
          + ex.getMessage());
    }
    finally
    {
      // Runs on every path, also when no connection was opened.
      release ();
    }
  }  // process

}
