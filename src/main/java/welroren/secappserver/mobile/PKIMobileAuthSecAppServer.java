package welroren.secappserver.mobile;

import java.net.Socket;
import java.sql.Connection;

import seltato.AppContext;
import seltato.AuthSessionResult;
import seltato.GetAuthSessionStateRequest;
import seltato.LocalizedStrings;
import seltato.Logger;
import seltato.OrgDao;
import seltato.RequestAuthSessionRequest;
import seltato.SecAppServerThread;
import seltato.SecSignIdDataResponse;
import seltato.SecSignIdStateResponse;
import seltato.SeltaToRequestHandler;
import welroren.secpki.api.SecPKIResponse;

/**
 * secPKI's handler of the SecSign ID log-ins that a service starts over the SecPKI protocol (the
 * RADIUS listener, for one): an authentication session for a SecSign ID, and its state. The
 * session dispatches a request here by the method its name ends with (see
 * SecAppServerThread.invokeRequest).
 */
public class PKIMobileAuthSecAppServer extends SeltaToRequestHandler
{
  public PKIMobileAuthSecAppServer(AppContext context, SecAppServerThread requestSession, Socket socket)
  {
    super(context, requestSession, socket);
  }

  /**
   * Starts an authentication session for the SecSign ID of the request, in the organisation of the
   * requesting user; the response's timestamp is the session's id.
   */
  public void requestAuthSession()
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      RequestAuthSessionRequest request = (RequestAuthSessionRequest) getRequest();
      // The client address passed on is the remote address of this socket.
      AuthSessionResult result = context.getAccountService().createAuthSession(request.getUserId(), getOrgId(conn), null,
        socket.getInetAddress(), request.getHostPort(), request.getServerUrl(), null, request.getDeviceName(), null, false, false,
        false, new LocalizedStrings(request.getSessionMessage(), null, null), 0, null, null, conn);
      SecSignIdDataResponse response;
      // On an error no timestamp is set, so the client gets no session id.
      if (result.isError())
        response = new SecSignIdDataResponse(result.getErrorStatus(), result.getErrorMessage());
      else
      {
        response = new SecSignIdDataResponse(0, "OK");
        // The session id travels in the timestamp field; the client needs it to ask
        // getAuthSessionState.
        response.setTimestamp(result.getSession().getAuthSessionId());
      }
      answer(response, conn);
    }
    catch (Exception ex)
    {
      Logger.logException(ex, "Could not start an authentication session");
      sendError("Could not start an authentication session: " + ex.getMessage());
    }
    finally
    {
      // Runs on success and failure alike.
      release();
    }
  }

  /**
   * Answers the state of the authentication session of the request.
   */
  public void getAuthSessionState()
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      GetAuthSessionStateRequest request = (GetAuthSessionStateRequest) getRequest();
      SecSignIdStateResponse response = context.getAccountService().getAuthSessionState(request.getAuthSessionId(), getOrgId(conn));
      // Any status the service set is replaced by 0/OK; failures reach the client only as
      // exceptions.
      response.setStatusCode(0);
      response.setStatusMsg("OK");
      answer(response, conn);
    }
    catch (Exception ex)
    {
      Logger.logException(ex, "Could not read the state of an authentication session");
      sendError("Could not read the state of an authentication session: " + ex.getMessage());
    }
    finally
    {
      release();
    }
  }

  /** The organisation of the requesting user, else the default organisation. */
  private Long getOrgId(Connection conn)
  {
    Long orgId = session.getSessionOrgId();
    // A session without an organisation falls back to the default one.
    return orgId != null ? orgId : OrgDao.getDefaultOrgId(context, conn);
  }

  private void answer(SecPKIResponse response, Connection conn) throws Exception
  {
    // Sends before committing; an exception from the commit reaches the caller's catch after the
    // response has gone out.
    sendResponse(response, conn);
    context.commit(conn);
  }
}
