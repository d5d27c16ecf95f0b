package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog shown when the transport PIN of the smart card is blocked: OK unblocks it and goes on to
 * the entry of the transport PIN.
 */
public class TransPinBlockedDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JLabel errorLabel = new JLabel();

  @Override
  public void initialize() {
    super.initialize();
    ImageButton okButton = uiFactory.createOkButton(100);
    okButton.addActionListener(e -> onOk());
    ImageButton cancelButton = uiFactory.createCancelButton(100);
    // Cancel hands back to the smart card handler's view without unblocking.
    cancelButton.addActionListener(e -> getSmartCardHandler().display());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.setOpaque(false);
    // The error text stands left of the buttons in the right-aligned row.
    buttons.add(errorLabel);
    buttons.add(okButton);
    buttons.add(cancelButton);
    add(buttons, BorderLayout.SOUTH);
  }

  private void onOk() {
    try {
      getSmartCardHandler().unblockTransportPin();
    } catch (StatusException | CardStatusException ex) {
      Log.logException(ex);
      errorLabel.setText(ex.getMessage());
      return;
    }
    getController().showDialog("TransPinEntry");
  }
}
