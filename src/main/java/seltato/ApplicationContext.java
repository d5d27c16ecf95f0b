package seltato;

import java.awt.Frame;

import welroren.common.GeneralOptions;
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

  /** The ids of the CA certificates this administrator imports, null for none. */
  private Integer[] certIdRange;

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
    // Returns the same object as getLoginSession, so it is null before the login.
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
   * @return the connection to the server
   */
  public SecPKIApi getService() {
    return service;
  }

  /**
   * @return where the pages load their images from
   */
  public ProcessingContext getProcessingContext() {
    // Resolves through the signature service's callbacks, so it needs that service to be set.
    return getButtonFactory().getContext();
  }

  /**
   * Logs the status of a request; 0 is success.
   *
   * @param status     the status code
   * @param message    the status message, may be null
   * @param showDialog true to show the message in a dialog as well
   */
  public void showStatus(int status, String message, boolean showDialog) {
    // Only status 0 is logged as info. A null message is logged as the text "null" by the string
    // concatenation, e.g. "Status 3: null".
    if (0 == status) {
      Logger.logInfo("Status " + status + ": " + message);
    } else {
      Logger.logError("Status " + status + ": " + message);
    }
    if (showDialog) {
      // The dialog has no owner frame; without a message it shows the status number, e.g. "3".
      new MessageDialog((Frame) null, null == message ? Integer.toString(status) : message).setVisible(true);
    }
  }

  /**
   * @return the settings of the tables of the screens: those of the signature service
   */
  public GeneralOptions getTableModel() {
    return getSignatureService().getGeneralOptions();
  }

  /**
   * Creates the main menu of the administration for a screen controller: it leads to the lists
   * of the server's soft sign units and card readers.
   */
  public ScreenView createMainMenu(AbstractScreen screen) {
    MainMenuPage page = new MainMenuPage();
    page.setController(screen);
    page.init();
    page.setPageName(AdminContext.MAIN_MENU);
    page.addEntry("Software-Keys am Server", "SoftSignUnitList");
    page.addEntry("Kartenleser am Server", "CardReaderList");
    return page;
  }

  /**
   * Reads the user groups of the organisation from the server.
   */
  public UserGroupsResponse fetchUserGroups() {
    return send(new GetUserGroupsRequest(), UserGroupsResponse.class);
  }

  /**
   * Reads the trusted CAs from the server.
   *
   * @param withCertificates whether their certificates are read as well
   */
  public TrustedCAListResponse fetchTrustedCAs(boolean withCertificates) {
    GetTrustedCAsRequest request = new GetTrustedCAsRequest();
    request.setWithCertificates(withCertificates);
    return send(request, TrustedCAListResponse.class);
  }

  /**
   * @return the lowest and the highest id of the CA certificates this administrator imports,
   *         null if no range is set
   */
  public Integer[] getCertIdRange() {
    return certIdRange;
  }

  /**
   * The array is kept as given, without a check of length or order, so later changes by the caller
   * show through.
   */
  public void setCertIdRange(Integer[] certIdRange) {
    this.certIdRange = certIdRange;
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
      // Logged before the error response is built, so the stack trace is kept even when null is
      // returned.
      Logger.logException(e);
      SecPKIResponse error = request.getErrorResponse(e.getStatus(), e.getMessage());
      // A failure is never rethrown. If the request's error response is not of the asked type, the
      // caller gets null and must check for it.
      return responseType.isInstance(error) ? responseType.cast(error) : null;
    }
  }
}
