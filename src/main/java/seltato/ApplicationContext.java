package seltato;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Context of the administration client: its screens, the connection to the server and the
 * session of the logged-in administrator.
 */
public class ApplicationContext extends ScreenRegistry {

  /** The connection to the server. */
  private final SecPKIApi service;

  /** The session of the logged-in administrator, null before the login. */
  private LoginSession loginSession;

  public ApplicationContext(SecPkiContextProvider services, SecPKIApi service) {
    super(services);
    this.service = service;
  }

  public LoginSession getLoginSession() {
    return loginSession;
  }

  public void setLoginSession(LoginSession loginSession) {
    this.loginSession = loginSession;
  }

  /**
   * The client the administrator works for, shown by its name: the session of the login.
   */
  public LoginSession getClient() {
    return loginSession;
  }

  /**
   * The images of the screens come from the resources of the signature service.
   */
  public JarArchive getResourceLoader() {
    return getSignatureService().getResourceLoader();
  }

  public ButtonFactory getButtonFactory() {
    return getSignatureService().getCallbacks();
  }

  /**
   * Reads the PIN policy of the client from the server.
   */
  public GetPinTanAdminResponse loadPinTanAdmin() {
    return send(new GetPinTanAdminRequest(), GetPinTanAdminResponse.class);
  }

  /**
   * Sends a request to the server. A failure gives the error response of the request with the
   * status and message of the failure.
   */
  public <R extends SecPKIResponse> R send(SecPKIRequest request, Class<R> responseType) {
    try {
      return service.send(request, responseType);
    } catch (SecPKIApiException e) {
      Logger.logException(e);
      SecPKIResponse error = request.getErrorResponse(e.getStatus(), e.getMessage());
      return responseType.isInstance(error) ? responseType.cast(error) : null;
    }
  }
}
