package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog to change a PIN of the smart card: the PIN itself (mode 0), the PIN with the PUK (mode 1)
 * or the transport PIN (mode 2).
 */
public class ChangePinDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  /** 0 change PIN, 1 unblock with PUK, 2 change transport PIN. */
  private final int mode;

  private final JPasswordField oldPinField = new JPasswordField(12);
  private final JPasswordField newPinField = new JPasswordField(12);
  private final JPasswordField repeatPinField = new JPasswordField(12);
  private final JLabel errorLabel = new JLabel();

  /**
   * @param mode 0 change PIN, 1 unblock with PUK, 2 change transport PIN
   */
  public ChangePinDialog(int mode) {
    this.mode = mode;
  }

  @Override
  public void initialize() {
    super.initialize();
    JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
    fields.setOpaque(false);
    String pinName = getPinName();
    // In mode 1 the first field takes the PUK, otherwise the current PIN; the other two rows
    // always take the new PIN twice.
    fields.add(new JLabel(1 == mode ? "PUK" : pinName));
    fields.add(oldPinField);
    fields.add(new JLabel(pinName));
    fields.add(newPinField);
    fields.add(new JLabel(pinName));
    fields.add(repeatPinField);

    ImageButton okButton = uiFactory.createOkButton(100);
    okButton.addActionListener(e -> onOk());
    ImageButton cancelButton = uiFactory.createCancelButton(100);
    // Cancel hands back to the handler's display without a card operation.
    cancelButton.addActionListener(e -> getSmartCardHandler().display());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    buttons.add(errorLabel);
    buttons.add(okButton);
    buttons.add(cancelButton);

    JPanel content = new JPanel(new BorderLayout());
    content.setOpaque(false);
    content.add(fields, BorderLayout.NORTH);
    content.add(buttons, BorderLayout.SOUTH);
    add(content, BorderLayout.EAST);
  }

  private String getPinName() {
    // The name the handler gives PIN 0, with "PIN" when it has none.
    String name = getSmartCardHandler().getPinName(0);
    return null == name ? "PIN" : name;
  }

  /**
   * Changes the PIN on the card when the new PIN was entered twice alike, then reports OK.
   */
  private void onOk() {
    char[] newPin = newPinField.getPassword();
    char[] repeatPin = repeatPinField.getPassword();
    // On a mismatch both new-PIN fields are cleared and focused again, nothing is sent to the card
    // and no error text is shown.
    if (!Arrays.equals(newPin, repeatPin)) {
      newPinField.setText("");
      repeatPinField.setText("");
      newPinField.requestFocusInWindow();
      return;
    }
    String oldPin = new String(oldPinField.getPassword());
    SmartCardPinHandler handler = getSmartCardHandler();
    try {
      if (2 == mode) {
        handler.changeTransportPin(oldPin, new String(newPin));
      } else {
        // Mode 0 is a plain change, mode 1 the change with the PUK.
        handler.changePin(0, oldPin, new String(newPin), 0 == mode, false);
      }
    } catch (StatusException | CardStatusException ex) {
      Log.logException(ex);
      // On failure the dialog stays open with the message shown, and handler.onOk is not called.
      errorLabel.setText(ex.getMessage());
      return;
    } finally {
      // The entered new PIN characters are overwritten whether the change succeeded or failed.
      Arrays.fill(newPin, ' ');
      Arrays.fill(repeatPin, ' ');
    }
    // Reached only after the card accepted the change.
    handler.onOk(null, null, null);
  }
}
