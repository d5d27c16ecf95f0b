package seltato;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the product title and the build date of the signer, and the message of the dialog.
 */
public class InfoDialog extends SignerDialogBase {

  private static final long serialVersionUID = 1L;

  private final JTextArea infoArea = new JTextArea();

  /**
   * @param headerHeight height of the header in pixels
   * @param footerHeight height of the footer in pixels
   */
  public InfoDialog(int headerHeight, int footerHeight) {
    super(headerHeight, footerHeight);
  }

  @Override
  public void initialize() {
    super.initialize();
    infoArea.setEditable(false);
    infoArea.setFont(listFont);
    infoArea.setForeground(textColor);
    tablePanel.add(new JScrollPane(infoArea), BorderLayout.CENTER);
  }

  @Override
  public void updateControls() {
    // The text is the title and the build date on their own lines, then a blank line and the
    // message when one is set: "T\nD\n\nmsg".
    StringBuilder text = new StringBuilder();
    text.append(SecSignerApp.getProductTitle()).append('\n');
    text.append(SecSignerApp.getBuildDate()).append('\n');
    if (null != message && !message.isEmpty()) {
      text.append('\n').append(message);
    }
    infoArea.setText(text.toString());
  }

  @Override
  public void setMessage(String message) {
    super.setMessage(message);
    updateControls();
  }
}
