/*
 * Read-only dialog that shows the signer names from the current model's profile, one per line,
 * followed by the model's timestamp. updateControls rebuilds the whole text on each call.
 */
package seltato;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the signature made for the current document: the signers and the signing time.
 */
public class ShowSignatureDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JTextArea signatureArea = new JTextArea();

  public ShowSignatureDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    signatureArea.setEditable(false);
    signatureArea.setFont(listFont);
    signatureArea.setForeground(textColor);
    tablePanel.add(new JScrollPane(signatureArea), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    StringBuilder text = new StringBuilder();
    SigningContext model = getInputData();
    // If reading the profile fails, the error is logged, the names appended before the failure
    // stay, and the timestamp is still added.
    try {
      Profile profile = null == model ? null : model.getProfile();
      for (int i = 0; null != profile && i < profile.getSignerCount(); i++) {
        text.append(profile.getSignerName(i)).append('\n');
      }
    }
    catch (Exception e) {
      // An unparsable signature shows no signers.
      Logger.logException(e);
    }
    Date time = null == model ? null : model.getTimestamp();
    if (null != time) {
      // Formatted in the default locale's date-time style. A null model or timestamp adds no line.
      text.append(DateFormat.getDateTimeInstance().format(time)).append('\n');
    }
    signatureArea.setText(text.toString());
  }
}
