package seltato;

/**
 * Dialog to enter the transport PIN of a new smart card and replace it by a PIN of the user's own.
 */
public class TransPinEntryDialog extends ChangePinDialog {

  private static final long serialVersionUID = 1L;

  /**
   * The whole behaviour is that of ChangePinDialog; only the mode differs.
   */
  public TransPinEntryDialog() {
    // mode 2: change of the transport PIN
    super(2);
  }
}
