package seltato;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import welroren.http.TCPHostPort;

/**
 * Creates the dialogs in which the user types the password of a proxy or web server
 * ({@link ProxyConfigAuthenticator}), with the buttons and images of a service context.
 */
public class ProxyAuthDialogFactory {

  private final ServiceContext context;

  /**
   * @param context the service context of the dialogs' buttons and images, null for plain ones
   */
  public ProxyAuthDialogFactory(ServiceContext context) {
    this.context = context;
  }

  /**
   * @param parent the dialog or frame the password dialog belongs to
   * @param host   the server that asks for the password
   * @param prompt the area the server names in its request
   */
  public ProxyAuthDialog createDialog(Window parent, TCPHostPort host, String prompt) {
    // The parent must be a JDialog or a Frame; any other Window fails the cast. A null parent
    // takes the Frame constructor.
    if (parent instanceof JDialog) {
      return new ProxyAuthDialog((JDialog) parent, host, prompt, context);
    }
    return new ProxyAuthDialog((Frame) parent, host, prompt, context);
  }
}
