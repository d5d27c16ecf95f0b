package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog to enter the PIN of the smart card, or the PUK with a new PIN. The entered values go to
 * the callback of the PIN handler.
 */
public class PinEntryDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  /** True for the PUK with a new PIN, false for the PIN. */
  private final boolean unblock;

  private final JPasswordField pinField = new JPasswordField(12);
  private final JPasswordField newPinField = new JPasswordField(12);
  private final JPasswordField repeatPinField = new JPasswordField(12);

  /**
   * @param unblock true for the PUK with a new PIN, false for the PIN
   */
  public PinEntryDialog(boolean unblock) {
    this.unblock = unblock;
  }

  @Override
  public void initialize() {
    super.initialize();
    // A card without a PIN name gets the label "PIN".
    String pinName = getSmartCardHandler().getPinName(0);
    if (null == pinName) {
      pinName = "PIN";
    }
    // Three rows (PUK, new PIN, repeated PIN) when unblocking, else one; two columns for label and
    // field.
    JPanel fields = new JPanel(new GridLayout(unblock ? 3 : 1, 2, 5, 5));
    fields.setOpaque(false);
    fields.add(new JLabel(unblock ? "PUK" : pinName));
    fields.add(pinField);
    if (unblock) {
      fields.add(new JLabel(pinName));
      fields.add(newPinField);
      // The repeated PIN gets the same label as the new PIN.
      fields.add(new JLabel(pinName));
      fields.add(repeatPinField);
    }

    ImageButton okButton = uiFactory.createOkButton(100);
    okButton.addActionListener(e -> onOk());
    ImageButton cancelButton = uiFactory.createCancelButton(100);
    // Cancel returns to the handler's display; the callback is not called.
    cancelButton.addActionListener(e -> getSmartCardHandler().display());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    buttons.add(okButton);
    buttons.add(cancelButton);

    JPanel content = new JPanel(new BorderLayout());
    content.setOpaque(false);
    content.add(fields, BorderLayout.NORTH);
    content.add(buttons, BorderLayout.SOUTH);
    add(content, BorderLayout.EAST);
  }

  /**
   * Hands the PIN, or the PUK and the new PIN entered twice alike, to the callback.
   */
  private void onOk() {
    char[] pin = pinField.getPassword();
    byte[] newPin = null;
    if (unblock) {
      char[] first = newPinField.getPassword();
      char[] second = repeatPinField.getPassword();
      // Compared as char arrays, before any String is built from them.
      boolean same = Arrays.equals(first, second);
      if (same) {
        // Only a matching new PIN is turned into UTF-8 bytes.
        newPin = new String(first).getBytes(StandardCharsets.UTF_8);
      }
      // Both arrays are overwritten whether they matched or not, before the early return below.
      Arrays.fill(first, ' ');
      Arrays.fill(second, ' ');
      if (!same) {
        // On a mismatch only the new PIN fields are cleared and focused for another try; the PUK
        // stays, and the callback is not called.
        newPinField.setText("");
        repeatPinField.setText("");
        newPinField.requestFocusInWindow();
        return;
      }
    }
    byte[] pinBytes = new String(pin).getBytes(StandardCharsets.UTF_8);
    Arrays.fill(pin, ' ');
    // newPin is null unless a PUK is being entered.
    getSmartCardHandler().onOk(pinBytes, newPin, null);
  }
}
