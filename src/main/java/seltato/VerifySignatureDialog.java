package seltato;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the selected signature of the current document: the signer, the issuer of the signer's
 * certificate, the time of the signature and the result of its validation.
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
      // appendLine skips nulls, so a missing part leaves no blank line.
      appendLine(text, model.getSubjectName());
      appendLine(text, model.getIssuerName());
      Date time = model.getTimestamp();
      // Formatted in the default locale and time zone of the JVM.
      appendLine(text, null == time ? null : DateFormat.getDateTimeInstance().format(time));
      // The result of the validation: its status (1 valid) and the lines of its summary.
      SignatureResult result = model.buildResult(false, false);
      if (null != result) {
        appendLine(text, "Status " + result.getStatusCode());
        // Null entries are treated as an empty summary.
        for (String line : null == result.getEntries() ? List.<String>of() : result.getEntries()) {
          appendLine(text, line);
        }
      }
    }
    // With no input data the area is cleared.
    resultArea.setText(text.toString());
  }

  private static void appendLine(StringBuilder text, String line) {
    if (null != line) {
      text.append(line).append('\n');
    }
  }
}
