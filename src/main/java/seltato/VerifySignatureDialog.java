package seltato;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the selected signature of the current document: the signer, the issuer of the signer's
 * certificate and the time of the signature.
 */
public class VerifySignatureDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JTextArea resultArea = new JTextArea();

  public VerifySignatureDialog() {
    super(30, 40);
  }

  @Override
  public void initialize() {
    super.initialize();
    resultArea.setEditable(false);
    resultArea.setFont(listFont);
    resultArea.setForeground(textColor);
    tablePanel.add(new JScrollPane(resultArea), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    SigningContext model = getInputData();
    StringBuilder text = new StringBuilder();
    if (null != model) {
      appendLine(text, model.getSubjectName());
      appendLine(text, model.getIssuerName());
      Date time = model.getTimestamp();
      appendLine(text, null == time ? null : DateFormat.getDateTimeInstance().format(time));
    }
    resultArea.setText(text.toString());
  }

  private static void appendLine(StringBuilder text, String line) {
    if (null != line) {
      text.append(line).append('\n');
    }
  }
}
