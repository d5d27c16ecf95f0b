package welroren.secappserver.pintan;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import seltato.AppContext;
import seltato.ChangePinRequest;
import seltato.CreateAccountRequest;
import seltato.Logger;
import seltato.OrgDao;
import seltato.PinAccountManager;
import seltato.SecAppServerThread;
import seltato.SeltaToRequestHandler;
import welroren.secpki.api.SecPKIResponse;

/**
 * secPKI's handler of the PIN account requests of a user: the PIN check, a new PIN account for
 * the user and a new PIN.
 */
public class PINTANSecAppServer extends SeltaToRequestHandler
{
  public PINTANSecAppServer(AppContext context, SecAppServerThread requestSession, Socket socket)
  {
    super(context, requestSession, socket);
  }

  /**
   * The PIN of the request is checked, and the check answered, by the session before it comes
   * here (SecAppServerThread.authenticatePin); nothing is left to do.
   */
  public void pinAuthentication()
  {
    Logger.logVerbose("PIN authentication answered by the session.");
    // The request still ends with release, like the others.
    release();
  }

  /**
   * Creates the PIN account of the request for the session's user in his organisation.
   */
  public void createAccount()
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      // An organisation named by the request wins; only when it is absent is it resolved from the
      // session.
      Long orgId = getRequest().getOrgId();
      if (null == orgId)
        orgId = OrgDao.resolveOrgId(context, session, conn);
      SecPKIResponse response = new PinAccountManager(context, session)
        .createPinAccount(conn, session.getUserId(), orgId, (CreateAccountRequest) getRequest());
      sendResponse(response, conn);
    }
    catch (Exception ex)
    {
      fail("createAccount", conn, ex);
    }
    finally
    {
      release();
    }
  }

  /**
   * Sets the new PIN of the request on the PIN account of the session's user, whose old PIN the
   * session has checked.
   */
  public void changePin()
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      SecPKIResponse response = new PinAccountManager(context, session)
        .changePin(conn, session.getUserId(), (ChangePinRequest) getRequest(), true);
      sendResponse(response, conn);
    }
    catch (Exception ex)
    {
      fail("changePin", conn, ex);
    }
    finally
    {
      release();
    }
  }

  /**
   * Logs, rolls back and answers with an error; a failed rollback is only logged, so the client
   * still receives the error.
   */
  private void fail(String requestName, Connection conn, Exception ex)
  {
    Logger.logException(ex, "Rollback " + requestName);
    try
    {
      getStore().rollback(conn, ex);
    }
    catch (SQLException e)
    {
      Logger.logException(e, "Rollback " + requestName + " failed");
    }
    // The exception message is appended to the text the client sees.
    sendError("Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. " + ex.getMessage());
  }
}
