/*
 * Holds the current page, repository and card provider for a session, handing them out through the
 * context provider interface and releasing them on reset.
 */
package seltato;

import javax.swing.JDialog;

public class SessionContext implements SecPkiContextProvider {
  
  private BasePage page;
  private Repository session;
  private SecSignerCardProvider process;
  private JDialog dialog;
  
  public SessionContext() {
  }

  public void reset() {
    page = null;
    session = null;
    // The card provider is released before being dropped; the same object serves as both client
    // and sign provider.
    if (null != process)
      process.release();
    process = null;
  }
  
  public void disposeDialog() {
    if (null != dialog) {
      dialog.dispose();
      dialog = null;
    }
  }
  
  @Override
  public Repository getProcessProvider() {
    return session;
  }

  @Override
  public ScreenRegistry getCertificateProvider() {
    return page;
  }

  @Override
  public ProcessInfo getClientProvider() {
    return process;
  }

  @Override
  public ServiceContext getSignProvider() {
    return process;
  }
  
}
