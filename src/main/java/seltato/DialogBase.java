package seltato;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the signer's small modal dialogs ({@link ProxyAuthDialog}): a modal dialog over a
 * dialog or a frame, with the service context whose resources give its buttons and images (null
 * for none).
 */
@SuppressWarnings("serial")
public class DialogBase extends JDialog {

  private final ServiceContext serviceContext;

  public DialogBase(JDialog owner, ServiceContext serviceContext) {
    // Both constructors pass true, so the dialog is modal and showing it blocks until it closes.
    super(owner, true);
    this.serviceContext = serviceContext;
  }

  public DialogBase(Frame owner, ServiceContext serviceContext) {
    super(owner, true);
    this.serviceContext = serviceContext;
  }

  public ServiceContext getServiceContext() {
    return serviceContext;
  }
}
